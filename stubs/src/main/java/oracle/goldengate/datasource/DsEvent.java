/*
 * Stand-in for the GoldenGate Java adapter API: an event, such as a table's new definition.
 */
package oracle.goldengate.datasource;

public class DsEvent {

    private final Object eventSource;

    public DsEvent(Object eventSource) {
        this.eventSource = eventSource;
    }

    public Object getEventSource() {
        return eventSource;
    }
}
