/*
 * Stand-in for the Facebook Android SDK 3 Request, for the "me" request only. No Facebook service
 * is reached: an open session answers with the user its token stands for (the id is derived from
 * the token), on the main thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
    private final Session _session;
    private final GraphUserCallback _callback;

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private Request(Session session, GraphUserCallback callback) {
        _session = session;
        _callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean isOpen = _session != null && _session.isOpened();
                GraphUser user = null;
                if (isOpen) {
                    final String id = Integer.toString(_session.getAccessToken().hashCode() & Integer.MAX_VALUE);
                    user = new GraphUser() {
                        @Override
                        public String getId() {
                            return id;
                        }

                        @Override
                        public String toString() {
                            return "GraphUser{id=" + id + "}";
                        }
                    };
                }
                if (_callback != null) {
                    _callback.onCompleted(user, new Response(user, isOpen ? null : "Session is not open"));
                }
                if (isOpen) {
                    _session.extendAccessTokenIfNeeded();
                }
            }
        });
    }
}
