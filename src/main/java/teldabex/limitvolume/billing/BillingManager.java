/*
 * Only nests two marker interfaces, neither of which declares a method.
 */
package teldabex.limitvolume.billing;

/**
 * Holds the listener types of the in-app purchase flow.
 */
public class BillingManager {

    public interface PurchaseListener {
    }

    public interface PurchaseResultListener {
    }
}
