package events.dispatch.core;

public interface DispatchListener {
    void onEvent(Dispatcher.Event event);
}
