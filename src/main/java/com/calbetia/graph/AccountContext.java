/*
 * Base for a per-account context: it holds the account name and a read-only view of its
 * parameters, and leaves storage, reader creation and key storage to subclasses. It also derives a
 * numeric account id from the name, with fallbacks.
 */
package com.calbetia.graph;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public abstract class AccountContext {

    public final String name;
    public final Map<String, Object> params;

    /**
     * Sentinel dates sit 10 ms inside the extreme Long millisecond values.
     */
    public static final Date EndOfTime = new Date(Long.MAX_VALUE - 10);
    public static final Date BeginingOfTime = new Date(Long.MIN_VALUE + 10);

    public AccountContext(String name, Map<String, Object> params) {
        this.name = name;
        // The map is a read-only view, so changes the caller makes to the original map still show
        // through.
        this.params = Collections.unmodifiableMap(params);
    }

    public abstract GraphStorage storage();

    public abstract GraphReader reader(Date startingDate);

    public abstract void putKey(String domain, String name, String path) throws Exception;

    public abstract String getKey(String domain, String name) throws Exception;

    @Deprecated
    public Long accountNumber() {
        // Fallback order is ResourceIdHack first; if that throws and the name starts with "wtest",
        // the digits after that five-character prefix are used ("wtest42" gives 42); otherwise the
        // "account_id" param is used, defaulting to -1.
        try {
            return ResourceIdHack.longFromString(name, ResourceIdHack.ResourceType.ACCOUNT);
        }
        catch (Exception e) {
            if(name.startsWith("wtest")) {
                try {
                    return Long.parseLong(name.substring(5));
                } catch (Exception ex) {
                    return TypeConversions.getLong(params.getOrDefault("account_id", -1L));
                }
            } else {
                return TypeConversions.getLong(params.getOrDefault("account_id", -1L));
            }
        }
    }

}
