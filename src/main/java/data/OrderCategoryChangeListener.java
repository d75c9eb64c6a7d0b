/*
 * A callback that receives an order id with its old and new category values.
 */
package data;

public interface OrderCategoryChangeListener {
    void onStatusChange(String orderId, int oldCategory, int newCategory);
}
