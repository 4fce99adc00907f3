/*
 * Lets a type receive order item options, one at a time.
 */
package za.co.zalrenor.model;

public interface IHaveOrderItemOptions {
    void addOrderItemOption(OrderItemOption orderItemOption);
}
