/*
 * Lazily creates and returns one EventBus shared by the billing helpers, using a synchronized
 * check on first use.
 */
package app.dorratra;

import org.greenrobot.eventbus.EventBus;

/**
 * <p>Provides the EventBus instance for the app.</p>
 */
public class EventBusProvider {
  private static EventBus eventBus;

  private EventBusProvider() {}

  public static EventBus getEventBus() {
    if (eventBus == null) {
      synchronized (EventBusProvider.class) {
        if (eventBus == null) {
          eventBus = new EventBus();
        }
      }
    }
    return eventBus;
  }
}
