/*
 * NATS-style subject matching, plus the handler that turns NATS deliveries into actor messages.
 * Patterns are compared token by token: "*" matches exactly one token, and a trailing ">" matches
 * one or more remaining tokens.
 */
package com.calbetia.graph.actors.messaging;

import akka.actor.ActorRef;

import io.nats.client.Message;
import io.nats.client.MessageHandler;

import java.util.List;

public class Util {

    /**
     * Recurses one dot-separated token at a time. When matches is not null, it collects each token
     * matched by "*" and the remainder matched by ">". Example: topic "a.b.c" against "a.*.>" adds
     * "b", then "c", and returns true. Both sides must run out together, so "a.b" fails against
     * "a.*.c" and "a" fails against "a.>".
     */
    static boolean scopeMatches(String topic, String scope, List<String> matches) {
        if (scope.equals(">")) {
            if (matches != null) matches.add(topic);
            return true;
        } else if (!scope.endsWith(".>") & !scope.contains("*")) {
            return topic.equals(scope);
        } else {
            String tf = firstToken(topic);
            String sf = firstToken(scope);
            if (tf.equals(sf) || sf.equals("*")) {
                if (matches != null && sf.equals("*")) matches.add(tf);
                if (topic.length() > tf.length() && scope.length() > sf.length()) {
                    return scopeMatches(topic.substring(tf.length() + 1), scope.substring(sf.length() + 1), matches);
                } else {
                    return topic.length() == tf.length() && scope.length() == sf.length();
                }
            } else {
                return false;
            }
        }
    }

    static boolean scopeMatches(String topic, String scope) {
        return scopeMatches(topic, scope, null);
    }

    static String firstToken(String s) {
        int firstDot = s.indexOf('.');
        if (firstDot == -1) {
            return s;
        } else {
            return s.substring(0, firstDot);
        }
    }

    static class Forwarder implements MessageHandler {
        private final ActorRef receiver;
        private final ActorRef sender;

        Forwarder(ActorRef sender, ActorRef receiver) {
            this.receiver = receiver;
            this.sender = sender;
        }

        public void onMessage(Message msg) {
            receiver.tell(msg, sender);
        }
    }
}
