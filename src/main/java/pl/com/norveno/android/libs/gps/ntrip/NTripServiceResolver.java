/*
 * Fetches an NTRIP caster's sourcetable over a raw socket and hands the parsed services to a
 * listener. resolveServices builds a SharedPreferences key from host and port, then runs
 * NTripRequestTask on a fresh single-thread executor. doInBackground sends an HTTP/1.0 GET and
 * collects the STR lines. onPostExecute, on the main thread, stores the raw lines with an expiry
 * time, parses them through NTripServiceParser and calls one listener outcome method. The cache
 * reads done before the request do not change this flow.
 */
package pl.com.norveno.android.libs.gps.ntrip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An object responsible for retrieving and parsing NTrip services
 * from an NTrip server under a given host:port
 *
 */
public class NTripServiceResolver {

    /**
     * Name of the SharedPreferences file shared by the cache reads and the writes in
     * onPostExecute.
     */
    private static final String PKG_NAME = "pl.com.norveno.android.libs.gps.ntrip";

    private static final String TAG = NTripServiceResolver.class.getSimpleName();

    // connection timeout (ms)
    private static final int TIMEOUT = 10000;
    private static final String USER_AGENT = "TAXUS IT Android app";

    private static final boolean USE_CACHE = false;

    private static final String SERVER_PREFIX = "ntrip#";

    // suffix for cache expiration key (appended to the server key)
    private static final String EXPIRES_SUFFIX = "expires";

    // time [ms] to hold cache
    private static final long SERVER_CACHE_EXPIRES_IN = 24L * 60L * 60L * 1000L; // 24 h

    private static final String SOURCETABLE_KEYWORD = "SOURCETABLE";
    /**
     * Only lines beginning with "STR;" are kept; other record types in the sourcetable are
     * dropped.
     */
    private static final String VALID_NTRIP_SERVICE_PREFIX = "STR;";

    private final int port;
    private final String nTripServer;
    private final NTripServiceResolverListener listener;
    private final String user;
    private final String pass;
    private final boolean backupPath;

    public NTripServiceResolver(
            NTripServiceResolverListener listener,
            String host,
            int port,
            String user,
            String pass) {
        // Delegates with backupPath false, so the root path "/" is requested.
        this(listener, host, port, user, pass, false);
    }

    public NTripServiceResolver(
            NTripServiceResolverListener listener,
            String host,
            int port,
            String user,
            String pass,
            boolean backupPath) {
        this.listener = listener;
        this.nTripServer = host;
        this.port = port;
        this.user = user;
        this.pass = pass;
        this.backupPath = backupPath;
    }

    public void resolveServices() {
        // For example, host "x" and port 2101 give the key "ntrip#x:2101" and the expiry key
        // "ntrip#x:2101expires". The task reuses the same key when it writes the cache.
        String prefKey = SERVER_PREFIX + nTripServer + ":" + String.valueOf(port);
        String expiresKey = prefKey + EXPIRES_SUFFIX;

        // cached data is read but not used; services are always requested from the server
        getCacheExpireDate(expiresKey);
        getCachedServices(prefKey);

        NTripServerParams serverParams = new NTripServerParams(
                nTripServer,
                this.port);
        // Each call creates its own single-thread executor, so separate resolves run in parallel
        // instead of queueing behind each other.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AsyncTask<NTripServerParams, Void, List<String>> requestTask =
                new NTripRequestTask(listener, prefKey, user, pass, backupPath);
        requestTask.executeOnExecutor(executor, serverParams);
    }

    /**
     * Returns the stored lines as a new list, or an empty list when the key is absent. The order
     * is that of the stored set, not the server's order.
     */
    private List<String> getCachedServices(String prefKey) {
        SharedPreferences sharedPreferences = listener.getContext()
                .getSharedPreferences(PKG_NAME, android.content.Context.MODE_PRIVATE);
        Set<String> set = sharedPreferences.getStringSet(prefKey, new HashSet<String>());
        return new ArrayList<>(set);
    }

    /**
     * Returns 0L when no expiry has been stored for the key.
     */
    private long getCacheExpireDate(String expiresKey) {
        SharedPreferences sharedPreferences = listener.getContext()
                .getSharedPreferences(PKG_NAME, android.content.Context.MODE_PRIVATE);
        return sharedPreferences.getLong(expiresKey,0L);
    }

    /**
     * Carries the host and port into the task as its single execute parameter.
     */
    private static final class NTripServerParams {
        private final String host;
        private final int port;

        public NTripServerParams(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

    /**
     * Sentences the parser rejects are logged and skipped, so the result can be shorter than the
     * input; the list's capacity is only sized to the input.
     */
    private static List<NTripService> parseServices(
            List<String> nTripSentences) {

        List<NTripService> result = new ArrayList<>(nTripSentences.size());

        NTripServiceParser nTripParser = new NTripServiceParser();
        for (String nTripSentence : nTripSentences) {
            NTripService service = nTripParser.fromString(nTripSentence);
            if (service != null) {
                result.add(service);
            } else {
                Log.w(TAG, "Invalid NTrip service encountered, moving on");
            }
        }
        return result;
    }

    private static class NTripRequestTask extends AsyncTask
            <NTripServerParams, Void, List<String>> {

        private final NTripServiceResolverListener listener;
        private final String prefKey;
        private final String user;
        private final String pass;
        private final boolean backupPath;

        public NTripRequestTask(NTripServiceResolverListener listener, String prefKey, String user, String pass, boolean backupPath) {
            this.listener = listener;
            this.prefKey = prefKey;
            this.user = user;
            this.pass = pass;
            this.backupPath = backupPath;
        }

        /**
         * Returns null only if a failure occurs before the response list is created, for example
         * when the connection fails. An IOException while reading lines returns the lines read so
         * far. A reply that is not a sourcetable returns an empty list. The finally block runs on
         * every path, including the early return.
         */
        @Override
        protected List<String> doInBackground(NTripServerParams... params) {
            List<String> response = null;

            // The socket is created outside the try so that the finally block can close it
            // whatever fails.
            Socket socket = new Socket();
            BufferedReader reader = null; OutputStream outputStream = null;
            try {
                SocketAddress socketAddress = new InetSocketAddress(
                        params[0].getHost(),
                        params[0].getPort());
                // Connecting waits up to 10 s. A port outside 0 to 65535 makes InetSocketAddress
                // throw IllegalArgumentException, which the second catch handles.
                socket.connect(socketAddress, TIMEOUT);

                outputStream = socket.getOutputStream();
                InputStream inputStream = socket.getInputStream();

                // NO_WRAP keeps the Base64 text on one line, so the header is not split. The bytes
                // come from the platform default charset.
                String usrPassEnc = Base64.encodeToString(
                        (this.user + ":" + this.pass).getBytes(),
                        Base64.NO_WRAP);
                String getPath = backupPath ? "/sourcetable.txt" : "/";

                String requestMsg = "GET ".concat(getPath).concat(" HTTP/1.0\r\n");
                requestMsg += "User-Agent: ".concat(USER_AGENT).concat("\r\n");
                requestMsg += "Accept: */*\r\n";
                requestMsg += "Connection: close\r\n";
                // The Authorization header is sent only when both user and pass are non-empty,
                // although the encoding above is always computed.
                if (!TextUtils.isEmpty(this.user) && !TextUtils.isEmpty(this.pass)) {
                    requestMsg += "Authorization: Basic " + usrPassEnc + "\r\n";
                }
                // The blank line ends the header block. With "Connection: close" the server ends
                // the stream, which lets the read loop below stop at end of input.
                requestMsg += "\r\n";
                outputStream.write(requestMsg.getBytes());
                outputStream.flush();

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                response = new ArrayList<>();
                line = reader.readLine();
                // The first line must begin with "SOURCETABLE", as in "SOURCETABLE 200 OK".
                // Otherwise an empty list is returned, and onPostExecute reports it as a missing
                // sourcetable or an error.
                if (line == null || !line.startsWith(SOURCETABLE_KEYWORD)) {
                    // not a sourcetable
                    return new ArrayList<>();
                }

                // Reads until the server closes the connection; header lines and any other non-STR
                // lines are discarded.
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith(VALID_NTRIP_SERVICE_PREFIX)) {
                        response.add(line);
                    }
                }

            } catch (IOException e) {
                if (e.getMessage() != null) {
                    Log.e(TAG, e.getMessage());
                }
            } catch (IllegalArgumentException iae) {
                if (iae.getMessage() != null) {
                    Log.e(TAG, iae.getMessage());
                }
            } finally {
                // Closing the reader also closes the socket input stream it wraps; the socket
                // close then releases the connection.
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    socket.close();
                } catch (IOException e) {
                    if (e.getMessage() != null) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(List<String> services) {
            if (null != services) {
                // An empty list comes from a reply that is not a sourcetable, or from a
                // sourcetable with no STR lines. On the backup path it counts as an error; on the
                // root path it is reported as a missing sourcetable.
                if (services.isEmpty()) {
                    if (backupPath) {
                        listener.nTripError();
                    }
                    else {
                        listener.nTripMissingSourceTable();
                    }
                } else {
                    String expiresKey = prefKey + EXPIRES_SUFFIX;
                    SharedPreferences sharedPreferences = listener.getContext()
                            .getSharedPreferences(PKG_NAME, android.content.Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The raw lines are stored as a set, so duplicate lines collapse. The expiry
                    // is now plus 24 h, and apply writes the preferences without blocking.
                    editor.putStringSet(prefKey, new HashSet<>(services));
                    editor.putLong(expiresKey, System.currentTimeMillis() + SERVER_CACHE_EXPIRES_IN);
                    editor.apply();
                    // Parsing happens after caching and on the main thread. The listener therefore
                    // receives only the lines that NTripServiceParser accepted.
                    listener.nTripServicesResolved(parseServices(services));
                }
            } else {
                // an error occurred
                listener.nTripError();
            }
        }
    }

    /**
     * getContext supplies the SharedPreferences used for the cache. Each completed request calls
     * exactly one of the other three methods.
     */
    public interface NTripServiceResolverListener {
        Context getContext();
        void nTripServicesResolved(List<NTripService> nTripServices);
        void nTripMissingSourceTable();
        void nTripError();
    }
}
