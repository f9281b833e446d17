package events.dispatch.core;

import android.util.SparseArray;

// Hands numbered events, with or without data, to the one listener registered for each number.
public class Dispatcher {
    private static final Dispatcher instance = new Dispatcher();
    private final SparseArray<DispatchListener> listeners = new SparseArray<>();

    public static Dispatcher getInstance() {
        return instance;
    }

    public synchronized void register(int id, DispatchListener listener) {
        listeners.put(id, listener);
    }

    public synchronized void unregister(int id) {
        listeners.remove(id);
    }

    public void post(int id) {
        post(id, null);
    }

    public void post(int id, Object data) {
        DispatchListener listener;
        synchronized (this) {
            listener = listeners.get(id);
        }
        if (listener != null) {
            listener.onEvent(new Event(data));
        }
    }

    public static class Event {
        private final Object data;

        Event(Object data) {
            this.data = data;
        }

        public Object getData() {
            return data;
        }
    }
}
