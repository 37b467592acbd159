/*
 * Holds actor names and builds actor paths from them. Top-level services sit under "/user/", and
 * each account's actors sit under "/user/accounts/<account>". For example, actorPath("a1",
 * "query") gives "/user/accounts/a1/query".
 */
package com.calbetia.graph.actors;

import java.util.HashSet;
import java.util.Set;

public class Paths {

	public static final String systemName = "wTitanActors";
	public static final String accountManager = "accounts";
	public static final String query = "query";
	public static final String editor = "graphEditor";
	public static final String reader = "graphReader";
	public static final String linker = "links";
	public static final String linkGateway = "linkGateway";
	public static final String graphProvider = "graphProvider";
	public static final String accountMonitor = "wkAccountMonitor";
	public static final String userManager = "userManager";
	public static final String OpRouter = "opRouter";
	public static final String metricHandler = "metricHandler";
	public static final String analyticReporter = "analytics";
	public static final String streamForeman = "streamer";
	public static final String excelImporter = "excelImporter";

	public static final String api = "api";

	public static final String messagingGateway = "messagingGateway";

	public static String rootName(String account) {
		return accountManager + "/" + account;
	}

	/**
	 * Holds six of the names above, filled once when the class loads.
	 */
	public static Set<String> topLevelServices = new HashSet<String>();
	static {
		topLevelServices.add(messagingGateway);
		topLevelServices.add(linkGateway);
		topLevelServices.add(api);
		topLevelServices.add(accountMonitor);
		topLevelServices.add(accountManager);
		topLevelServices.add(OpRouter);
	}

	public static String topLevelPath(String service) {
		return "/user/" + service;
	}

	public static String rootPath(String account) {
		return "/user/" + rootName(account);
	}

	public static String actorPath(String account, String path) {
		// The assert only runs with assertions enabled; otherwise a null path fails at
		// path.length().
		assert (path != null && account != null);
		String rp = rootPath(account);
		// An empty path or "/" yields the account root itself. A leading slash is not doubled, so
		// "query" and "/query" both give ".../a1/query".
		if (path.length() == 0 || path.equals("/")) {
			return rp;
		} else if (path.startsWith("/")) {
			return rp + path;
		} else {
			return rp + "/" + path;
		}

	}
}
