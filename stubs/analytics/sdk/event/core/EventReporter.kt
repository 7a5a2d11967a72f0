// Stand-in for the analytics SDK's event reporter (an analytics service, not rebuilt here): it keeps the events
// it is given in memory, newest last, instead of sending them.
package analytics.sdk.event.core

import android.content.Context

object EventReporter {
    class Event(val name: String, val values: Map<String, Double>)

    val events: MutableList<Event> = java.util.Collections.synchronizedList(ArrayList())

    @JvmStatic
    fun report(context: Context, event: String, values: HashMap<String, Double>) {
        events.add(Event(event, HashMap(values)))
    }
}
