/*
 * Chooses the server Tx and Rx characteristic UUIDs for this phone by looking up Build.MODEL and
 * the SDK level in two asset lists. A hit in encr_bl.csv selects the encrypted pair, otherwise a
 * hit in non_encr_bl.csv selects the plain pair, otherwise the fallback pair is used. Each
 * forDevice call reads the assets afresh.
 */
package jp.co.synonor.comm.ble;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.UUID;

final class ConnectionSpec {
    private static final UUID FALLBACK_RX_UUID = UUID.fromString("273e5107-6b90-4779-83b8-b8bf1dadac35");
    private static final UUID FALLBACK_TX_UUID = UUID.fromString("273e510e-6b90-4779-83b8-b8bf1dadac35");
    private static final UUID ENCRYPTED_RX_UUID = UUID.fromString("273e5108-6b90-4779-83b8-b8bf1dadac35");
    private static final UUID ENCRYPTED_TX_UUID = UUID.fromString("273e510f-6b90-4779-83b8-b8bf1dadac35");
    /**
     * The plain pair holds the same strings as the fallback pair, so a plain-list match and no
     * match at all give the same UUIDs.
     */
    private static final UUID PLAIN_RX_UUID = UUID.fromString("273e5107-6b90-4779-83b8-b8bf1dadac35");
    private static final UUID PLAIN_TX_UUID = UUID.fromString("273e510e-6b90-4779-83b8-b8bf1dadac35");
    public final UUID serverRx;
    public final UUID serverTx;

    /**
     * Takes Tx first, then Rx; every call in forDevice passes them in that order.
     */
    private ConnectionSpec(UUID serverTx, UUID serverRx) {
        this.serverTx = serverTx;
        this.serverRx = serverRx;
    }

    public static ConnectionSpec forDevice(Context context) {
        String model = Build.MODEL;
        int version = Build.VERSION.SDK_INT;
        AssetManager assets = context.getAssets();
        Log.d("TNTBLE", "getConnectionSpec for " + model + ", " + version);
        // The encrypted list is checked first, so a model and version listed in both files gets
        // the encrypted pair.
        if (getMatchesCsv(assets, "encr_bl.csv", model, version)) {
            return new ConnectionSpec(ENCRYPTED_TX_UUID, ENCRYPTED_RX_UUID);
        }
        if (getMatchesCsv(assets, "non_encr_bl.csv", model, version)) {
            return new ConnectionSpec(PLAIN_TX_UUID, PLAIN_RX_UUID);
        }
        return new ConnectionSpec(FALLBACK_TX_UUID, FALLBACK_RX_UUID);
    }

    // Each line of the asset holds a model name and an SDK version separated by a tab.
    private static boolean getMatchesCsv(AssetManager assets, String csvName, String device, int version) {
        try {
            InputStream is = assets.open(csvName);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            while (true) {
                String line = r.readLine();
                if (line == null) {
                    is.close();
                    return false;
                }
                // Trimming comes before tokenizing, so a blank line yields zero tokens and throws
                // rather than being skipped; tokens after the second are ignored.
                line = line.trim();
                StringTokenizer tok = new StringTokenizer(line, "\t");
                if (tok.countTokens() < 2) {
                    throw new RuntimeException("invalid pattern format in " + csvName + " : content=" + line);
                }
                String model = tok.nextToken();
                int osVersion;
                boolean matchesModel;
                try {
                    osVersion = Integer.parseInt(tok.nextToken());
                    matchesModel = device.equals(model);
                } catch (NumberFormatException e) {
                    throw new RuntimeException("invalid pattern format in " + csvName + " : content=" + line);
                }
                // Both must match exactly, model case-sensitively: the line "ModelX\t21" matches
                // only when Build.MODEL is "ModelX" and SDK_INT is 21.
                if (matchesModel && version == osVersion) {
                    is.close();
                    return true;
                }
            }
        } catch (Throwable t) {
            // Any failure, including the IOException of a missing asset and the format
            // RuntimeExceptions above, is rethrown unchanged without being wrapped.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
        // return type only lets callers write throw, and no value is ever returned.
        throw (T) thrown;
    }
}
