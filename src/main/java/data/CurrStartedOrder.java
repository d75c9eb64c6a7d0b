/*
 * Holds one process-wide current order record: newInstance creates it fresh, getInstance reads it,
 * and releaseInstance clears it.
 */
package data;

import bean.ResponseBuyerItem;

public class CurrStartedOrder {
    private static CurrStartedOrder instance;
    public String orderId;
    public ResponseBuyerItem buyerItem;

    private CurrStartedOrder(){

    }

    /**
     * Returns null until newInstance runs, and again after releaseInstance.
     */
    public static CurrStartedOrder getInstance(){
        return instance;
    }

    public static CurrStartedOrder newInstance(){
        instance = new CurrStartedOrder();
        return instance;
    }

    public static void releaseInstance(){
        instance = null;
    }
}
