/*
 * Connects Google Play Billing to the app, keeps each product's owned state as a boolean in the
 * "MyPref" shared preferences, runs purchase flows, and sends completed purchases to the server
 * thread. setServerCom must be called first: it builds the BillingClient and, unless
 * StartScreen.isLoading is set, connectBillingClient queries owned purchases and resyncs every
 * flag. Purchases arrive through onPurchasesUpdated or that query and pass through
 * handlePurchases, which checks the signature and acknowledges them. recordPurchase then writes
 * each one to a file, and sendPurchaseToServer hands it to ServerThread, retrying every 50 ms
 * while that thread is busy.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract, so concrete screens extend it and inherit purchase(), repurchase() and the purchase
 * listener, with this activity registered as the BillingClient listener.
 */
public abstract class BillingActivity extends Activity implements PurchasesUpdatedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The client is built on every call but only connected here when no load is in progress.
     * connectBillingClient sets StartScreen.isLoading to true and nothing in this class clears it,
     * so later activities keep an unconnected client and rely on purchase() reconnecting when
     * isReady() is false.
     */
    public void setServerCom(ServerThread s) {
        this.serverCom = s;
        BillingClient.Builder builderParams = BillingClient.newBuilder(this);
        builderParams.enablePendingPurchases();
        builderParams.setListener(this);
        this.billingClient = builderParams.build();
        if (!StartScreen.isLoading) {
            connectBillingClient();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // billingClient stays null if setServerCom was never called on this activity.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }


    public BillingClient billingClient;
    ServerThread serverCom;
    /**
     * Created lazily by sendPurchaseToServer, the first time it has to defer a send.
     */
    Handler handler;

    /**
     * Each id serves as the Play SKU, the shared-preferences key for the owned flag, and a
     * position looked up with indexOf by the purchase code.
     */
    static ArrayList<String> productIds = new ArrayList<String>() {{
        add("custom_notes");
        add("item_sorting");
        add("upgraded_energy_1");
        add("upgraded_energy_2");
        add("upgraded_energy_3");
        add("upgraded_spending_1");
        add("upgraded_spending_2");
        add("upgraded_spending_3");
    }};

    private Editor getPrefsEditor() {
        return getApplicationContext().getSharedPreferences("MyPref", 0).edit();
    }

    private SharedPreferences getPrefs() {
        return getApplicationContext().getSharedPreferences("MyPref", 0);
    }

    /**
     * An id with no stored flag counts as not purchased, because the default is false.
     */
    private boolean isPurchased(String productId) {
        return getPrefs().getBoolean(productId, false);
    }

    /**
     * forced skips the stored-flag check, so an already flagged product goes through the billing
     * flow again. The loop keeps the last matching index, which equals indexOf because the ids are
     * distinct. An unknown id shows a toast and starts no flow.
     */
    public void purchase(String prId, boolean forced) {
        if (billingClient != null) {

            int productIndex = -1;
            for (int z = 0; z < productIds.size(); z++) {
                if (String.valueOf(productIds.get(z)).equals(prId)) {
                    productIndex = z;
                }
            }
            if (productIndex < 0) {
                Toast.makeText(this.getApplicationContext(), "No such product exist", Toast.LENGTH_SHORT).show();
                return;
            }
            if (forced || !isPurchased(productIds.get(productIndex))) {
                if (billingClient.isReady()) {
                    launchPurchaseFlow(productIds.get(productIndex));
                } else {
                    // A client that is not ready is replaced by a fresh one. The flow starts only
                    // after its connection reports OK.
                    DebugLog.logVerbose("BillingActivity", "BillingClient not ready, reconnecting");
                    BillingClient.Builder builderParams = BillingClient.newBuilder(this);
                    builderParams.enablePendingPurchases();
                    builderParams.setListener(this);
                    // Copied into a final local because the anonymous listener below can only
                    // capture effectively final variables.
                    final int capturedIndex = productIndex;
                    billingClient = builderParams.build();

                    billingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingServiceDisconnected() {
                        }

                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            // A response code of 0 is the billing library's OK code. Any other
                            // code only shows a toast, with no retry.
                            if (billingResult.getResponseCode() == 0) {
                                launchPurchaseFlow(productIds.get(capturedIndex));
                            } else {
                                Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            } else {
                Toast.makeText(getApplicationContext(), productIds.get(productIndex) + " is Already Purchased", Toast.LENGTH_SHORT).show();
            }
        } else {
            DebugLog.logVerbose("BillingActivity","No billing client setup");
        }
    }

    public void repurchase(String prId) {
        purchase(prId, true);
    }

    /**
     * Marks loading as started, connects a new client, and on OK rewrites every product flag from
     * the purchases the client currently reports.
     */
    private void connectBillingClient() {
        StartScreen.isLoading = true;
        BillingClient.Builder builderParams = BillingClient.newBuilder(this);
        builderParams.enablePendingPurchases();
        builderParams.setListener(this);
        billingClient = builderParams.build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    List<Purchase> purchases;


                    // queryPurchases returns the client's owned in-app purchases synchronously, so
                    // the flags can be set inside this callback.
                    List<Purchase> i = billingClient.queryPurchases("inapp").getPurchasesList();
                    purchases = i;

                    if (purchases != null && purchases.size() > 0) {
                        // Runs before the sync loop, so it sees the flags as stored before this
                        // run. An acknowledged purchase that is already flagged is therefore
                        // skipped (mustRepurchase is false), while an unflagged one is recorded
                        // and sent again.
                        handlePurchases(purchases, false);
                    }

                    // sync the stored purchase flags with the purchases the client reports
                    ArrayList<Integer> purchasedIndexes = new ArrayList<>();
                    // Example: the client reports item_sorting in state 1 and upgraded_energy_2 in
                    // state 2. item_sorting becomes true, upgraded_energy_2 false, and the six
                    // unreported ids false. If no purchases are reported, all eight flags become
                    // false.
                    if (purchases != null && purchases.size() > 0) {
                        for (Purchase p : purchases) {
                            int i1 = productIds.indexOf(p.getSku());
                            if (i1 > -1) {
                                purchasedIndexes.add(i1);
                                if (p.getPurchaseState() == 1) {
                                    setPurchased(productIds.get(i1), true);
                                } else {
                                    setPurchased(productIds.get(i1), false);
                                }
                            }
                        }
                        for (int x = 0; x < productIds.size(); x++) {
                            // x is autoboxed to Integer, so indexOf compares values, not list
                            // positions.
                            int i1 = purchasedIndexes.indexOf(x);
                            if (i1 == -1) {
                                setPurchased(productIds.get(x), false);
                            }
                        }
                    } else {
                        for (String p : productIds) {
                            setPurchased(p, false);
                        }
                    }

                }

            }
        });

    }

    private void setPurchased(String id, boolean purch) {
        Editor prefsEditor = getPrefsEditor();
        // commit() writes synchronously, so the flag can be read back with isPurchased right after
        // this returns.
        prefsEditor.putBoolean(id, purch).commit();
    }

    /**
     * Fetches SkuDetails for the single id and launches the flow with the first result. The
     * outcome of the flow arrives later in onPurchasesUpdated, not here.
     */
    private void launchPurchaseFlow(String productId) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);

        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
        skuDetailsParams.setSkusList(skuList);
        skuDetailsParams.setType("inapp");
        billingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == 0) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
                        flowParams.setSkuDetails(skuDetailsList.get(0));
                        BillingFlowParams billingFlowParams = flowParams.build();

                        billingClient.launchBillingFlow(BillingActivity.this, billingFlowParams);
                    } else {
                        Toast.makeText(getApplicationContext(), "Purchase Item " + productId + " not Found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Code 0 with a list is a finished flow; 7 is the library's already-owned code; 1 means the
     * user cancelled; every other code shows its debug message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        DebugLog.logVerbose("VIGGE","onPurchasesUpdated");
        if (billingResult.getResponseCode() == 0
                && purchases != null) {
            handlePurchases(purchases, true);
        } else if (billingResult.getResponseCode() == 7) {
            DebugLog.logVerbose("VIGGE","AlreadyOwned");
            List<Purchase> purchases2;
            List<Purchase> i = billingClient.queryPurchases("inapp").getPurchasesList();
            purchases2 = i;
            if (purchases2 != null) {
                handlePurchases(purchases2, true);
            }

        } else if (billingResult.getResponseCode() == 1) {
            Toast.makeText(getApplicationContext(), "Purchase Canceled", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only ids in productIds are processed. Purchase state 1 is purchased, 2 is pending and 0 is
     * unspecified. mustRepurchase decides whether an acknowledged purchase that is already flagged
     * is reported again.
     */
    void handlePurchases(List<Purchase> purchases, boolean mustRepurchase) {
        DebugLog.logVerbose("VIGGE","HandlePurchases");
        for (Purchase purchase : purchases) {
            int productIndex = productIds.indexOf(purchase.getSku());
            if (productIndex > -1) {
                DebugLog.logVerbose("VIGGE","purchaseFound");
                if (purchase.getPurchaseState() == 1) {
                    DebugLog.logVerbose("VIGGE","StatePurchased");
                    // A purchase that fails verification is skipped entirely: it is not
                    // acknowledged, flagged or recorded.
                    if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                        // Invalid purchase
                        // show error to user
                        Toast.makeText(getApplicationContext(), "Error : Invalid Purchase", Toast.LENGTH_SHORT).show();
                        continue;
                    }
                    // else purchase is valid
                    if (!purchase.isAcknowledged()) {
                        DebugLog.logVerbose("VIGGE","Not Acknowledged");
                        // if purchase is not acknowledged
                        AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder();
                        acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
                        AcknowledgePurchaseParams acknowledgePurchaseParams1 = acknowledgePurchaseParams.build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams1, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == 0) {
                                    DebugLog.logVerbose("VIGGE","Purchase now acknowledged");
                                    // if purchase is acknowledged
                                    recordPurchase(purchase);
                                    setPurchased(productIds.get(productIndex),true);
                                    Toast.makeText(getApplicationContext(), productIds.get(productIndex) + " Item Purchased", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        DebugLog.logVerbose("VIGGE","Already Acknowledged");
                        // Without mustRepurchase, an acknowledged purchase that is already flagged
                        // is treated as handled, which avoids sending it to the server again.
                        if (!mustRepurchase && isPurchased(productIds.get(productIndex))) {
                            continue;
                        }
                        DebugLog.logVerbose("VIGGE","Purchase not yet marked as handled or forced through re-purchase");
                        recordPurchase(purchase);
                        setPurchased(productIds.get(productIndex),true);
                        Toast.makeText(getApplicationContext(), productIds.get(productIndex) + " Item Purchased.", Toast.LENGTH_SHORT).show();
                    }
                } else if (purchase.getPurchaseState() == 2) {
                    Toast.makeText(getApplicationContext(), productIds.get(productIndex) + " Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
                } else if (purchase.getPurchaseState() == 0) {
                    // The unspecified state clears the flag, so the item counts as not owned.
                    setPurchased(productIds.get(productIndex),false);
                    Toast.makeText(getApplicationContext(), productIds.get(productIndex) + " Purchase Status Unknown", Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Serialises sku, token, order id and purchase time as a four-element JSON string array.
     * String.valueOf turns a null field into the text "null". The entry is stored under the sku in
     * pendingpurchases.txt and then sent to the server.
     */
    public void recordPurchase(Purchase purchase) {
        UserDataStore recorder = new UserDataStore();
        Gson loader = new Gson();
        String[] entries = new String[4];
        int i = 0;
        entries[i] = String.valueOf(purchase.getSku());
        entries[++i] = String.valueOf(purchase.getPurchaseToken());
        entries[++i] = String.valueOf(purchase.getOrderId());
        entries[++i] = String.valueOf(purchase.getPurchaseTime());

        String formatted = loader.toJson(entries);

        recorder.saveEntryToFile(this, String.valueOf(purchase.getSku()), String.valueOf(formatted), "pendingpurchases.txt");

        DebugLog.logVerbose("productId",String.valueOf(purchase.getSku()));
        DebugLog.logVerbose("purchaseToken",String.valueOf(purchase.getPurchaseToken()));
        DebugLog.logVerbose("orderId",String.valueOf(purchase.getOrderId()));
        DebugLog.logVerbose("purchaseTime",String.valueOf(purchase.getPurchaseTime()));
        // The server path takes an array of formatted entries, so the single entry is wrapped in
        // one.
        sendPurchaseInfo(new String[]{formatted});
    }

    public void sendPurchaseInfo(String[] purchase) {
        DebugLog.logVerbose("PurchaseHandling", "About to send purchase info to server");
        sendPurchaseToServer(purchase);
    }

    /**
     * While serverCom.moodPending is true, the send is re-posted every 50 ms with no limit on
     * attempts. The purchase array is captured unchanged for each attempt.
     */
    private void sendPurchaseToServer(final String[] purchase) {
        // retry shortly while the server connection is still busy
        if (serverCom.moodPending) {
            if (handler == null) {
                handler = new Handler();
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DebugLog.logVerbose("PurchaseHandling", "ServerCom still busy.. delay");
                    sendPurchaseToServer(purchase);
                }
            }, 50);
        } else {
            // The request type is set first, then the PURCHASE marker, the entries, and finally
            // requestUpdate to trigger the exchange.
            serverCom.setRequestType("Request");
            serverCom.appendRaw("PURCHASE");
            serverCom.requestPurchase(purchase);
            serverCom.requestUpdate();
        }
    }

    /**
     * state is the purchase's original JSON and state1 its signature. An IOException or
     * IllegalArgumentException from the verifier counts as a failed check, so the purchase is
     * rejected.
     */
    private boolean verifySignature(String state, String state1) {
        String key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        try {
            return SignatureVerifier.verifySignatureWithKey(key, state, state1);
        } catch (IOException | IllegalArgumentException e) {
        }
        return false;

    }
}
