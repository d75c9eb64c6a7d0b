/*
 * A static registry that passes each order's category change to every registered listener, in the
 * order they were registered.
 */
package data;

import java.util.ArrayList;

public class OrderCategoryChangeControler {
    private static ArrayList<OrderCategoryChangeListener> listeners = new ArrayList<OrderCategoryChangeListener>();

    public static void registerListener(OrderCategoryChangeListener l){
        // Duplicates are not filtered, so a listener added twice is called twice.
        listeners.add(l);
    }

    public static void unregisterListener(OrderCategoryChangeListener l){
        listeners.remove(l);
    }

    public static void notifyChange(String orderId, int oldCategory, int newCategory){
        // Listeners must not register or unregister from inside onStatusChange, because changing
        // the list during this loop throws ConcurrentModificationException.
        for(OrderCategoryChangeListener l: listeners){
            l.onStatusChange(orderId, oldCategory, newCategory);
        }
    }
}
