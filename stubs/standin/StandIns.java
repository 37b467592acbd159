// Starts the stand-ins of other products' services: the identity service and linking-api.
package standin;

import java.io.File;

public class StandIns {
    /** Arguments: the identity service's port, its data file, and the NATS URL. */
    public static void main(String[] args) throws Exception {
        new IdentityServer(Integer.parseInt(args[0]), new File(args[1]));
        new LinkingApiServer(args[2]);
        System.out.println("stand-ins ready: identity on port " + args[0] + ", linking-api on " + args[2]);
    }
}
