/*
 * Declares the store operations behind one interface: querying products and existing purchases,
 * buying, consuming and acknowledging receipts, alternative billing, billing country, review
 * requests, and teardown through onDestroy.
 */
package com.evrivel.unreal;

public interface StoreHelper {
	public boolean QueryInAppPurchases(String[] productIDs);
	public boolean BeginPurchase(String[] productIDs, String productName);
	public boolean IsAllowedToMakePurchases();
	public boolean QueryExistingPurchases();
	public boolean GetIsAlternativeBillingOnlyAvailable();
	public boolean ShowAlternativeBillingOnlyInformationDialog();
	public String GetBillingCountryCode();
	public void RequestStoreReview();
	public void onDestroy();
	public void ConsumePurchase(String receiptID);
	public void AcknowledgePurchase(String receiptID);
}
