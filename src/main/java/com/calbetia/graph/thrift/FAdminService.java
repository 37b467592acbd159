/*
 * Declares the admin calls a frugal handler implements, each taking the request context first:
 * starting, restarting and clearing an account, listing accounts, ping, and the health and info
 * probes. Processor serves such a handler by giving it to FBaseProcessor along with this interface
 * and the AdminService class.
 */
package com.calbetia.graph.thrift;

import com.calbetia.frugal.api.model.BaseError;
import com.calbetia.frugal.api.model.Health;
import com.calbetia.frugal.api.model.Info;
import com.calbetia.frugal.api.model.ServiceHealthStatus;
import com.calbetia.frugal.processor.FBaseProcessor;
import com.calbetia.frugal.protocol.FContext;

import java.util.List;

import org.apache.thrift.TException;

/** The admin API over frugal, with the payloads of AdminService. */
public class FAdminService {

    public interface Iface {
        void restartAccount(FContext ctx, String account) throws TException;

        void startAccount(FContext ctx, String account) throws TException;

        void clearAccount(FContext ctx, String account) throws TException;

        /**
         * The tests show that a caller without the super-admin role gets a TApplicationException
         * whose message mentions super admin here.
         */
        List<BigSkyAccount> getAccounts(FContext ctx) throws TException;

        void ping(FContext ctx) throws TException;

        ServiceHealthStatus checkServiceHealth(FContext ctx) throws TException, BaseError;

        Health getHealth(FContext ctx) throws TException;

        Info getInfo(FContext ctx) throws TException;
    }

    public static class Processor extends FBaseProcessor {
        public Processor(Iface handler) {
            super(handler, Iface.class, AdminService.class);
        }
    }
}
