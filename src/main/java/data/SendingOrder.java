/*
 * Holds the single order being sent, with its creation time, request data and sent-buyer count,
 * plus static callbacks for start and response events. newInstance replaces any existing instance,
 * and releaseInstance clears it but keeps its order id in backupOrderId.
 */
package data;

public class SendingOrder {
    private static SendingOrder instance;
    public String orderId;
    public long createTime;
    public SendingOrderData orderData;
    public int sendedBuyerCount;

    public static String backupOrderId;

    /**
     * Fifteen minutes in milliseconds.
     */
    public static final int MAX_WAIT_TIME = 15 * 60000;

    public static interface OrderStartedListener{
        void onOrderStarted();
    }

    public static OrderStartedListener orderStartedListener;

    public static interface OrderResponsedListener{
        void onOrderResponsed();
    }

    public static OrderResponsedListener orderResponsedListener;

    private SendingOrder(){

    }

    public static SendingOrder getInstance(){
        return instance;
    }

    public static SendingOrder newInstance(){
        instance = new SendingOrder();
        return instance;
    }

    public static void releaseInstance(){
        if(instance != null){
            // The order id is saved before clearing so it stays readable after release; with no
            // instance, the previous backup is left untouched.
            backupOrderId = instance.orderId;
            instance = null;
        }
    }
}
