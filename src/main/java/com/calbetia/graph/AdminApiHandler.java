/*
 * Serves the admin Thrift service. Each call has an FContext overload that wraps the context in
 * ThriftOp.Context and delegates to the matching overload. Account operations first require a
 * super-admin caller, then forward to ActorSystemContainer as messages that are not confirmed.
 * getAccounts converts the account manager's maps into BigSkyAccount records. Ping, health and
 * info return fixed values without any auth check.
 */
package com.calbetia.graph;

import com.calbetia.frugal.api.model.BaseError;
import com.calbetia.frugal.api.model.Health;
import com.calbetia.frugal.api.model.HealthCondition;
import com.calbetia.frugal.api.model.Info;
import com.calbetia.frugal.api.model.ServiceHealthStatus;
import com.calbetia.frugal.api.model.Status;
import com.calbetia.frugal.protocol.FContext;
import com.calbetia.graph.messages.ThriftOp;
import com.calbetia.graph.thrift.BigSkyAccount;
import com.calbetia.graph.thrift.FAdminService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminApiHandler implements FAdminService.Iface {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());


    public void restartAccount(FContext fContext, String account) throws TException {
        restartAccount(new ThriftOp.Context(fContext), account);
    }

    public void restartAccount(ThriftOp.Context context, String account) throws TException {
        checkAuth(context);
        logger.info(String.format("Responding to restartAccount thrift call for account %s", account));
        // Returns as soon as the message is sent, without confirming that the restart happened.
        ActorSystemContainer.restartAccount(account);
    }

    public void startAccount(FContext fContext, String account) throws TException {
        startAccount(new ThriftOp.Context(fContext), account);
    }

    public void startAccount(ThriftOp.Context context, String account) throws TException {
        checkAuth(context);
        logger.info(String.format("THRIFT : Requesting account start up for account %s", account));
        // Starts with uid 0 as the starting user, and does nothing if the account is already
        // active.
        ActorSystemContainer.startAccount(account);
    }

    public void clearAccount(FContext ctx, String account) throws TException {
        clearAccount(new ThriftOp.Context(ctx), account);
    }

    public void clearAccount(ThriftOp.Context context, String account) throws TException {
        checkAuth(context);
        logger.info(String.format("Thrift: Clearing account data for account %s", account));
        ActorSystemContainer.clearAccount(account);
    }

    public List<BigSkyAccount> getAccounts(FContext fContext) throws TException {
        return getAccounts(new ThriftOp.Context(fContext));
    }

    public List<BigSkyAccount> getAccounts(ThriftOp.Context context) throws TException {
        checkAuth(context);
        logger.info(String.format("Responding to getAccounts"));
        List<Map<String,Object>> accountList;
        String accountId = context.account;
        // Callers whose account starts with "wtest" get an empty list, and the account manager is
        // not queried.
        if (accountId != null && accountId.startsWith("wtest")) {
            accountList = new ArrayList<Map<String, Object>>();
        }
        else {
            // May block up to 60 s; on a timeout the list is empty.
            accountList = ActorSystemContainer.getBigSkyAccounts();
        }

        Vector<BigSkyAccount> accounts = new Vector<BigSkyAccount>();
        for(Object accountObj:accountList) {
            // These asserts run only with -ea. Otherwise any id is converted by toString, and the
            // "name" entry must be present or toString throws NullPointerException.
            assert accountObj instanceof Map;
            Map accountMap = (Map)accountObj;
            assert (accountMap.get("id") instanceof String);
            String id = accountMap.get("id").toString();
            BigSkyAccount account = new BigSkyAccount();
            account.id = id;
            // The same id fills both id and externalId.
            account.externalId = id;
            account.name = accountMap.get("name").toString();
            account.started = TypeConversions.asBoolean(accountMap.get("active"));
            account.soxEnabled = TypeConversions.asBoolean(accountMap.get("sox_enabled"));
            accounts.add(account);
        }
        return accounts;
    }

    public void ping(FContext fContext) throws TException {
        ping(new ThriftOp.Context(fContext));
    }

    public ServiceHealthStatus checkServiceHealth(FContext fContext) throws TException, BaseError {
        // Always reports PASS with the build version; nothing is checked.
        return new ServiceHealthStatus(API.version, HealthCondition.PASS, "Healthy");
    }

    /**
     * The body is empty; a call that returns shows that the transport round trip works.
     */
    public void ping(ThriftOp.Context context) throws TException {}

    public Health getHealth(FContext fContext) throws TException {
        return getHealth(new ThriftOp.Context(fContext));
    }

    public Health getHealth(ThriftOp.Context context) throws TException {
        return new Health(Status.HEALTHY, "Healthy");
    }

    public Info getInfo(FContext fContext) throws TException {
        return getInfo(new ThriftOp.Context(fContext));
    }

    public Info getInfo(ThriftOp.Context context) throws TException {
        return new Info("w-graph-java admin", API.version, "github.com/example-org/w-graph-java");
    }

    /**
     * The TException goes back to the Thrift caller.
     */
    private void checkAuth(ThriftOp.Context context) throws TException {
        if (!context.isSuperAdmin) {
            throw new TException("Must be super admin to access admin pages");
        }

    }
}
