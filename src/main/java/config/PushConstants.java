/*
 * Lists integer push message type codes from 1 to 7, one for each order event, so a received
 * message's type can be compared against named values.
 */
package config;

public class PushConstants {
    // 接收到新订单
    public static final int TYPE_RECEIVED_NEW_ORDER = 1;
    // 发单达到指定的买家数目
    public static final int TYPE_SENDED_BUYER_COUNT = 2;
    // 卖家取消订单，type值(3)
    public static final int TYPE_SELLER_CANCEL_ORDER = 3;
    /**
     * 买家接单，type值(4)。
     */
    public static final int TYPE_BUYER_ACCEPTED_ORDER = 4;

    /**
     * 选其它的买家，type值(5)。
     */
    public static final int TYPE_SELLER_SELECT_OTHER_BUYER = 5;

    /**
     * 卖家选择买家，type值(6)。
     */
    public static final int TYPE_SELLER_SELECT_BUYER = 6;

    /**
     * 买家取消订单，type值(7)
     */
    public static final int TYPE_BUYER_CANCEL_ORDER = 7;
}
