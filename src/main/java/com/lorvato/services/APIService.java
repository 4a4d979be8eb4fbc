/*
 * Runs the app's server API calls on the background worker of an IntentService. Each incoming
 * Intent names a query in API_QUERY_KEY and carries a ResultReceiver in RESULT_RECEIVER_KEY, and
 * onHandleIntent routes it to one handler. onCreate builds the Gson mapper, OkHttp client and
 * Retrofit endpoint proxy that the handlers share, and Android runs it before any Intent is
 * handled. Handlers call Retrofit synchronously and report through the receiver with 0 for
 * pending, 1 for success and -1 for failure, with results or error text in a Bundle. The
 * credits-history handler also replaces the contents of a named Realm store with the parsed
 * transactions.
 */
package com.lorvato.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lorvato.R;
import com.lorvato.helpers.AuthInterceptor;
import com.lorvato.helpers.AuthUtils;
import com.lorvato.helpers.HeaderInterceptor;
import com.lorvato.helpers.NetworkInterceptor;
import com.lorvato.adapters.ListTypeAdapter;
import com.lorvato.adapters.PlayedDurationListTypeAdapter;
import com.lorvato.adapters.ProductListTypeAdapter;
import com.lorvato.adapters.RedeemConfirmationTypeAdapter;
import com.lorvato.adapters.SermonListTypeAdapter;
import com.lorvato.adapters.SermonTypeAdapter;
import com.lorvato.adapters.StreamingSessionTypeAdapter;
import com.lorvato.adapters.TrackStreamableUrlTypeAdapter;
import com.lorvato.adapters.TrackStreamableVideoUrlTypeAdapter;
import com.lorvato.adapters.TrackStreamableWidevineVideoUrlTypeAdapter;
import com.lorvato.adapters.UserTypeAdapter;
import com.lorvato.adapters.VideostreamLibraryResultTypeAdapter;
import com.lorvato.models.Category;
import com.lorvato.models.DevoEntry;
import com.lorvato.models.PlayedDuration;
import com.lorvato.models.PointTransaction;
import com.lorvato.models.Product;
import com.lorvato.models.RedeemConfirmation;
import com.lorvato.models.RedeemConfirmationResult;
import com.lorvato.models.Sermon;
import com.lorvato.models.StoreBanner;
import com.lorvato.models.StreamingSession;
import com.lorvato.models.TrackStreamableURL;
import com.lorvato.models.TrackStreamableVideoURL;
import com.lorvato.models.TrackStreamableWidevineVideoURL;
import com.lorvato.models.User;
import com.lorvato.models.VideostreamLibraryResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Each start request queues its Intent, and IntentService passes them to onHandleIntent one at a
 * time on a single worker thread, so the blocking execute() calls below never run on the main
 * thread and never overlap.
 */
public class APIService extends IntentService {

    /**
     * Carries the interceptor chain and timeouts; built once in onCreate and handed to Retrofit,
     * which sends every request through it.
     */
    private OkHttpClient client;
    /**
     * Retrofit-generated implementation of ApiEndpoints; null until onCreate runs, and every
     * handler makes its network calls through it.
     */
    private ApiEndpoints apiService;
    private static final String TAG = APIService.class.getSimpleName();

    /**
     * Public and mutable, but read only when onCreate builds Retrofit, so a new value affects only
     * service instances created afterwards.
     */
    public static String baseUrl;
    static {
        baseUrl = "https://api2.ministry.example";
    }

    /**
     * The name given to IntentService labels its worker thread.
     */
    public APIService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Realm must be initialised with a Context before any configuration or instance is built;
        // fetchCreditsHistory depends on this.
        Realm.init(this);

        // Create a Gson instance that will be used to map JSON to a given model class
        final GsonBuilder builder = new GsonBuilder();
        // Each adapter is registered for an exact type token, so Gson uses it only when Retrofit
        // asks for that same type; List<StoreBanner> and List<Category> share ListTypeAdapter, and
        // RedeemConfirmation and RedeemConfirmationResult share RedeemConfirmationTypeAdapter.
        builder.registerTypeAdapter(new TypeToken<List<Sermon>>(){}.getType(), new SermonListTypeAdapter());
        builder.registerTypeAdapter(new TypeToken<User>(){}.getType(), new UserTypeAdapter());
        builder.registerTypeAdapter(new TypeToken<TrackStreamableURL>(){}.getType(), new TrackStreamableUrlTypeAdapter());
        builder.registerTypeAdapter(new TypeToken<List<StoreBanner>>(){}.getType(), new ListTypeAdapter());
        builder.registerTypeAdapter(new TypeToken<List<Category>>(){}.getType(), new ListTypeAdapter());
        builder.registerTypeAdapter(new TypeToken<VideostreamLibraryResult>(){}.getType(), new VideostreamLibraryResultTypeAdapter());
        builder.registerTypeAdapter(new TypeToken<TrackStreamableWidevineVideoURL>(){}.getType(), new TrackStreamableWidevineVideoUrlTypeAdapter());
        builder.registerTypeAdapter(new TypeToken<TrackStreamableVideoURL>(){}.getType(), new TrackStreamableVideoUrlTypeAdapter());
        builder.registerTypeAdapter((new TypeToken<Sermon>(){}.getType()), new SermonTypeAdapter());
        builder.registerTypeAdapter(new TypeToken<List<Product>>(){}.getType(), new ProductListTypeAdapter());
        builder.registerTypeAdapter(new TypeToken<List<PlayedDuration>>(){}.getType(), new PlayedDurationListTypeAdapter());
        builder.registerTypeAdapter(new TypeToken<StreamingSession>(){}.getType(), new StreamingSessionTypeAdapter());
        builder.registerTypeAdapter(new TypeToken<RedeemConfirmation>(){}.getType(), new RedeemConfirmationTypeAdapter());
        builder.registerTypeAdapter(new TypeToken<RedeemConfirmationResult>(){}.getType(), new RedeemConfirmationTypeAdapter());
        // This Gson feeds only the Retrofit converter; fetchDevo creates its own plain Gson and
        // does not see these adapters.
        final Gson gson = builder.create();

        // OKHttp client with interceptors applied
        client = new OkHttpClient.Builder()
            .addNetworkInterceptor(new NetworkInterceptor(this))
            .addInterceptor(new AuthInterceptor(this))
            .addInterceptor(new HeaderInterceptor())
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

        // Set up Retrofit
        Retrofit retrofit = new Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .baseUrl(baseUrl)
            .client(client)
            .build();
        // Application interceptors run in the order added, AuthInterceptor then HeaderInterceptor,
        // before the network interceptor, which sees each request as it goes on the wire; the
        // connect, read and write phases each time out after 30 seconds, which reaches the
        // handlers as an IOException.
        apiService = retrofit.create(ApiEndpoints.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing can be read from a null Intent, so it is dropped without any receiver call.
        if (intent == null) {
            return;
        }

        // The receiver is the only channel by which results leave this service; every handler
        // sends its outcome to it.
        final ResultReceiver receiver = intent.getParcelableExtra("RESULT_RECEIVER_KEY");
        final String apiQuery = intent.getStringExtra("API_QUERY_KEY");

        // The checks are separate ifs rather than else-if, but the query strings all differ, so at
        // most one branch runs per Intent; an unknown query gets no reply.
        if (apiQuery.equals("API_GET_CONFIG")) {
            // getAuthToken may return null, and fetchConfig then falls back to the anonymous
            // configuration endpoint.
            fetchConfig(this.getAuthToken(), receiver);
        }

        if (apiQuery.equals("API_ATTEMPT_LOG_IN")) {
            final String email = intent.getStringExtra("email");
            final String password = intent.getStringExtra("password");
            logIn(email, password, receiver);
        }

        // The caller's token goes straight to the same login endpoint that email log-in uses,
        // without building Basic credentials, and no pending code is sent first.
        if (apiQuery.equals("API_ATTEMPT_LOG_IN_WEB")) {
            String token = intent.getStringExtra("token");

            Call<User> call = apiService.login(token);
            handleUserResponse(call, receiver);
        }

        if (apiQuery.equals("API_ATTEMPT_FB_LOG_IN")) {
            String fbAccessToken = intent.getStringExtra("fbAccessToken");
            logInWithFacebook(fbAccessToken, receiver);
        }

        // getStringArrayExtra returns null when the newsletters extra is absent, and that value is
        // passed on to register as it is.
        if (apiQuery.equals("API_REGISTER_NEW_ACCOUNT")) {
            final String email = intent.getStringExtra("email");
            final String password = intent.getStringExtra("password");
            final String firstName = intent.getStringExtra("firstName");
            final String lastName = intent.getStringExtra("lastName");
            final String[] newsletters = intent.getStringArrayExtra("newsletters");
            registerAccount(email, password, firstName, lastName, newsletters, receiver);
        }

        if (apiQuery.equals("API_REGISTER_FB_ACCOUNT")) {
            String fbAccessToken = intent.getStringExtra("fbAccessToken");
            registerFacebookAccount(fbAccessToken, receiver);
        }

        if (apiQuery.equals("API_GET_MEDITATE_DEVO")) {
            // A timestamp of 0, which is also the default when the extra is missing, asks for
            // today's entry; any other value is sent to the devo endpoint as given.
            final long timestamp = intent.getLongExtra("timestamp", 0);
            if (timestamp == 0) {
                fetchMeditateDevo(receiver);
            } else {
                fetchDevo(timestamp, receiver);
            }

            // Starts as an empty string so the equals check below still works when the TYPE extra
            // is missing.
            String type = "";
            if (intent.hasExtra("TYPE")) {
                type = intent.getStringExtra("TYPE");
            }

            // For a reminder the foreground notification is posted only after the devo fetch above
            // has returned, since that fetch runs synchronously on this same worker thread.
            if (type.equals("reminder")) {
                // From Android 8.0 a notification must name an existing channel; creating a
                // channel whose id already exists is a no-op, so repeating it on each reminder
                // changes nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("devo-channel", "Devo Notifications", NotificationManager.IMPORTANCE_DEFAULT);
                    NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // NotificationCompat ignores the channel id on versions older than Android 8.0.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "devo-channel");
                notificationBuilder.setSmallIcon(R.drawable.ic_bookmark_white_24dp);
                notificationBuilder.setContentTitle("");
                notificationBuilder.setContentText("");
                notificationBuilder.setOngoing(true);

                // Promotes the service to the foreground with notification id 1, showing the
                // ongoing, untitled notification built above.
                startForeground(1, notificationBuilder.build());
            }
        }

        if (apiQuery.equals("API_GET_CREDITS_HISTORY")) {
            fetchCreditsHistory(this.getAuthToken(), receiver);
        }
    }

    /**
     * Sends pending code 0 first so the caller can show progress, then logs in with Basic
     * credentials and reports through handleUserResponse.
     */
    private void logIn(String email, String password, ResultReceiver receiver) {
        // Send a pending result to Activity
        receiver.send(0, Bundle.EMPTY);

        // For example, email "a" and password "b" become "a:b", which is sent as "Basic YTpi".
        final String userToken = buildBasicAuth(email, password);
        Call<User> call = apiService.login(userToken);
        handleUserResponse(call, receiver);
    }

    private void logInWithFacebook(String fbAccessToken, ResultReceiver receiver) {
        // Send a pending result to Activity
        receiver.send(0, Bundle.EMPTY);

        Call<User> call = apiService.facebookLogin(fbAccessToken);
        handleUserResponse(call, receiver);
    }

    /**
     * Unlike the log-in paths, success returns the raw response text under the key facebook
     * instead of parsed user fields.
     */
    private void registerFacebookAccount(String fbAccessToken, ResultReceiver receiver) {
        // Send a pending result to Activity
        receiver.send(0, Bundle.EMPTY);

        Call<ResponseBody> call = apiService.registerFacebook(fbAccessToken);

        try {
            // execute() blocks this worker thread until a response arrives or an IOException, such
            // as a timeout, is thrown.
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();

                Bundle bundle = new Bundle();
                // string() reads the whole body and closes it, so the body cannot be read a second
                // time.
                bundle.putString("facebook", responseBody.string());

                // Return result to Activity
                receiver.send(1, bundle);
            } else {
                Log.e(TAG, "Facebook registration fail!");

                // For obtaining more informative error messages.
                try {
                    // Decodes the error body: for 400, each entry of the meta.error array is
                    // appended with a newline, so {"meta":{"error":["x","y"]}} yields "x\ny\n".
                    JsonParser parser = new JsonParser();
                    JsonObject resultObject = parser.parse(response.errorBody().charStream()).getAsJsonObject();
                    StringBuilder errorMessage = new StringBuilder();

                    if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                        JsonArray errors = resultObject.get("meta").getAsJsonObject().get("error").getAsJsonArray();
                        for (int i = 0; i < errors.size(); i++) {
                            errorMessage.append(errors.get(i).getAsString());
                            errorMessage.append("\n");
                        }
                    } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // For 401 meta.error is read as a single string; any other failing status
                        // leaves the message empty, so the receiver gets -1 with an empty errors
                        // string.
                        errorMessage.append(resultObject.get("meta").getAsJsonObject().get("error").getAsString());
                    }

                    // Return failure to Activity
                    Bundle bundle = new Bundle();
                    bundle.putString("errors", errorMessage.toString());
                    receiver.send(-1, bundle);
                } catch (Exception ex) {
                    Bundle bundle = new Bundle();
                    bundle.putString("errors", ex.getMessage());
                    receiver.send(-1, bundle);
                }
            }
        } catch (IOException e) {
            // Network failures send -1 with an empty Bundle, so callers must cope with a missing
            // errors key.
            Log.e(TAG, "Exception occurred: ", e);

            // Return failure to Activity
            receiver.send(-1, Bundle.EMPTY);
        }
    }

    /**
     * Sends no pending code before the call, unlike the log-in handlers; the result reaches the
     * caller through handleUserResponse.
     */
    private void registerAccount(String email, String password, String firstName, String lastName, String[] newsletters, ResultReceiver receiver) {
        Map<String, String> map = new HashMap<>();
        map.put("email", email);
        map.put("password", password);
        // The same password fills password_confirmation, so the two fields always match.
        map.put("password_confirmation", password);
        map.put("first_name", firstName);
        map.put("last_name", lastName);
        // The platform field is fixed to android for every registration sent from this service.
        map.put("platform", "android");

        Call<User> call = apiService.register(map, newsletters);
        handleUserResponse(call, receiver);
    }

    /**
     * Returns the cached token of the first account of the app's account type without prompting
     * the user, or null when there is no such account or no stored token.
     */
    private String getAuthToken() {
        String authToken = null;
        AccountManager accountManager = AccountManager.get(this);
        Account[] accountList = accountManager.getAccountsByType(getString(R.string.app_account_type));
        if (accountList.length > 0) {
            // With several accounts of this type, only the one at index 0 is used.
            Account currentAccount = accountList[0];
            authToken = accountManager.peekAuthToken(currentAccount, AuthUtils.AUTH_TOKEN_TYPE);
        }

        if (authToken != null) {
            return authToken;
        } else {
            Log.d(TAG, "No auth token found in AccountManager");
            return null;
        }
    }

    /**
     * Joins email and password with a colon and Base64-encodes the bytes in the platform's default
     * charset for an HTTP Basic Authorization value.
     */
    private String buildBasicAuth(String email, String password) {
        String creds = String.format("%s:%s", email, password);
        // NO_WRAP keeps the encoded text on one line; without it the encoder ends the output with
        // a newline, which a header value cannot contain.
        return "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Shared by the email, web, Facebook and registration paths: executes the call and, on a 2xx
     * response whose user carries a token, sends code 1 with the user's id, names, email and
     * token.
     */
    private void handleUserResponse(Call<User> call, ResultReceiver receiver) {
        try {
            Response<User> response = call.execute();
            if (response.isSuccessful()) {
                User user = response.body();

                String authToken = user.getToken();
                if (authToken != null) {
                    Bundle bundle = new Bundle();
                    // Prefixing an empty string turns the id into text, so an id of 42 is stored
                    // as "42".
                    bundle.putString("userId", "" + user.getId());
                    // name is the first and last name joined with a single space.
                    bundle.putString("name", user.getFirstName() + " " + user.getLastName());
                    bundle.putString("email", user.getEmail());
                    bundle.putString("authToken", authToken);
                    bundle.putString("firstName", user.getFirstName());
                    bundle.putString("lastName", user.getLastName());

                    // Return result to Activity
                    receiver.send(1, bundle);
                } else {
                    // Return failure to Activity
                    Log.e(TAG, "Auth Token is null!");
                    // A 2xx response with no token counts as a failure and carries no error text.
                    receiver.send(-1, Bundle.EMPTY);
                }
            } else {
                Log.e(TAG, "Authentication fail!");

                // For obtaining more informative error messages.
                try {
                    JsonParser parser = new JsonParser();
                    // Same error-body decoding as registerFacebookAccount: 400 lists the
                    // meta.error entries one per line, 401 gives its single message, other codes
                    // give an empty string.
                    JsonObject resultObject = parser.parse(response.errorBody().charStream()).getAsJsonObject();
                    StringBuilder errorMessage = new StringBuilder();

                    if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                        JsonArray errors = resultObject.get("meta").getAsJsonObject().get("error").getAsJsonArray();
                        for (int i = 0; i < errors.size(); i++) {
                            errorMessage.append(errors.get(i).getAsString());
                            errorMessage.append("\n");
                        }
                    } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        errorMessage.append(resultObject.get("meta").getAsJsonObject().get("error").getAsString());
                    }

                    // Return failure to Activity
                    Bundle bundle = new Bundle();
                    bundle.putString("errors", errorMessage.toString());
                    receiver.send(-1, bundle);
                } catch (Exception ex) {
                    Bundle bundle = new Bundle();
                    bundle.putString("errors", ex.getMessage());
                    receiver.send(-1, bundle);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception occurred: ", e);

            // Return failure to Activity
            receiver.send(-1, Bundle.EMPTY);
        }
    }

    /**
     * Builds today's key from the device's local date instead of the UTC date, so near midnight a
     * device ahead of UTC asks for its own day, not UTC's earlier one.
     */
    private void fetchMeditateDevo(ResultReceiver receiver) {
        Calendar calendarLocale = Calendar.getInstance(); // Device's timezone
        int year = calendarLocale.get(Calendar.YEAR);
        int month = calendarLocale.get(Calendar.MONTH);
        int day = calendarLocale.get(Calendar.DAY_OF_MONTH);

        Calendar calendarUtc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // set changes only year, month and day; hour, minute, second and millisecond keep the
        // current UTC clock values, so the key is the local date at the current UTC time of day.
        calendarUtc.set(year, month, day);
        // Division by 1000 turns milliseconds into whole seconds before the request.
        fetchDevo(calendarUtc.getTimeInMillis() / 1000, receiver);
    }

    /**
     * Fetches the devo for a given key and sends it back as a Parcelable DevoEntry under
     * devoEntry; no pending code is sent first.
     */
    private void fetchDevo(long timestamp, ResultReceiver receiver) {
        Call<ResponseBody> call = apiService.getDevo(timestamp);

        try {
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();

                // A plain Gson maps DevoEntry by its field names without the adapters registered
                // in onCreate; DevoEntry must be Parcelable to go into the Bundle.
                Gson gson = new Gson();
                DevoEntry devoEntry = gson.fromJson(responseBody.string(), DevoEntry.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("devoEntry", devoEntry);

                receiver.send(1, bundle);
            } else {
                // Failing status codes return -1 with no error detail, unlike the handlers that
                // decode the error body.
                receiver.send(-1, Bundle.EMPTY);
            }

        } catch (IOException e) {
            Log.e(TAG, "Exception occurred: ", e);
            receiver.send(-1, Bundle.EMPTY);
        }
    }

    /**
     * A non-null, non-empty token selects the per-user configuration; a null or empty one selects
     * the anonymous endpoint, both tagged with platform android.
     */
    private void fetchConfig(@Nullable String authToken, ResultReceiver receiver) {
        // Send a pending result
        receiver.send(0, Bundle.EMPTY);

        Call<ResponseBody> call;
        if (authToken != null && !authToken.isEmpty()) {
            call = apiService.getConfigForUser(authToken, "android");
        } else {
            call = apiService.getConfig("android");
        }

        try {
            Response<ResponseBody> response = call.execute();

            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();

                Bundle bundle = new Bundle();
                // The config JSON is passed on unparsed as text under config, leaving parsing to
                // the receiver.
                bundle.putString("config", responseBody.string());

                // Return result to Activity
                receiver.send(1, bundle);
            } else {
                // Return failure to Activity
                Log.e(TAG, "Get API configuration fail!");

                // For obtaining more informative error messages.
                try {
                    // Same error-body decoding as the other handlers: 400 joins the meta.error
                    // array with newlines, 401 reads one message, and other codes give an empty
                    // string.
                    JsonParser parser = new JsonParser();
                    JsonObject resultObject = parser.parse(response.errorBody().charStream()).getAsJsonObject();
                    StringBuilder errorMessage = new StringBuilder();

                    if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                        JsonArray errors = resultObject.get("meta").getAsJsonObject().get("error").getAsJsonArray();
                        for (int i = 0; i < errors.size(); i++) {
                            errorMessage.append(errors.get(i).getAsString());
                            errorMessage.append("\n");
                        }
                    } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        errorMessage.append(resultObject.get("meta").getAsJsonObject().get("error").getAsString());
                    }

                    // Return failure to Activity
                    Bundle bundle = new Bundle();
                    bundle.putString("errors", errorMessage.toString());
                    receiver.send(-1, bundle);
                } catch (Exception ex) {
                    Bundle bundle = new Bundle();
                    bundle.putString("errors", ex.getMessage());
                    receiver.send(-1, bundle);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception occurred: ", e);

            // Return failure to Activity
            receiver.send(-1, Bundle.EMPTY);
        }
    }

    /**
     * Downloads the points history, turns each data.point_transactions entry into a
     * PointTransaction, replaces the named Realm store with them, and signals success so the
     * caller reads the list from Realm.
     */
    private void fetchCreditsHistory(String authToken, ResultReceiver receiver) {
        // Send a pending result to Activity
        receiver.send(0, Bundle.EMPTY);

        Call<ResponseBody> call = apiService.getCreditsHistory(authToken);

        try {
            Response<ResponseBody> response = call.execute();

            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(responseBody.charStream()).getAsJsonObject();
                JsonElement pointsTransactionsElement = jsonObject.get("data").getAsJsonObject().get("point_transactions");

                // When point_transactions is not an array, for example a JSON null, the call still
                // counts as success with a null Bundle and the stored history is left unchanged.
                if (pointsTransactionsElement.isJsonArray()) {
                    // Iterate over points_transactions
                    JsonArray pointTransactionsArray = pointsTransactionsElement.getAsJsonArray();
                    RealmList<PointTransaction> pointsTransactions = new RealmList<>();

                    for (JsonElement transactionItem : pointTransactionsArray) {
                        JsonObject transaction = transactionItem.getAsJsonObject();

                        int id = transaction.get("id").getAsInt();
                        String type = transaction.get("type").getAsString();
                        int credits = transaction.get("credits").getAsInt();
                        String product;

                        boolean isHeader;
                        // A null product marks a header row; it gets an empty product string so
                        // the field is never null.
                        if (transaction.get("product").isJsonNull()) {
                            // product is null mean that this item is used for header purpose
                            isHeader = true;
                            product = "";
                        } else {
                            product = transaction.get("product").getAsString();
                            isHeader = false;
                        }

                        // Date
                        String dateString = transactionItem.getAsJsonObject().get("created_at").getAsString();
                        // A new formatter is made per item and uses the device's default time
                        // zone; parse reads only the leading yyyy-MM-dd part, so any trailing time
                        // text is ignored.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date parsedDate = null;
                        try {
                            parsedDate = sdf.parse(dateString);
                        } catch (ParseException e) {
                            // An unparsable date is only printed, leaving createdAt null for that
                            // transaction.
                            e.printStackTrace();
                        }

                        PointTransaction pointTransaction = new PointTransaction();
                        pointTransaction.setId(id);
                        pointTransaction.setType(type);
                        pointTransaction.setCredits(credits);
                        pointTransaction.setProduct(product);
                        pointTransaction.setHeader(isHeader);
                        pointTransaction.setCreatedAt(parsedDate);

                        pointsTransactions.add(pointTransaction);
                    }

                    // Save points transactions to Realm
                    RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
                    builder.name("CREDITS_HISTORY_REALM_NAME");
                    // If the stored schema no longer matches PointTransaction, Realm deletes the
                    // file instead of requiring a migration; the data is rebuilt from the server
                    // on each fetch.
                    builder.deleteRealmIfMigrationNeeded();
                    Realm realm = Realm.getInstance(builder.build());

                    realm.beginTransaction();
                    // deleteAll clears every object in this Realm inside the same transaction as
                    // the insert, so the store always mirrors the latest response instead of
                    // accumulating, and the delete and insert commit together.
                    realm.deleteAll();
                    realm.copyToRealm(pointsTransactions);
                    realm.commitTransaction();
                    // Closing releases this thread's instance; a reader must open its own instance
                    // with the same name.
                    realm.close();

                    // Return result to Activity
                    receiver.send(1, null);
                } else {
                    receiver.send(1, null);
                }
            } else {
                // A non-2xx response sends -1 and leaves the stored history as it was.
                receiver.send(-1, Bundle.EMPTY);
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception occurred: ", e);
            receiver.send(-1, Bundle.EMPTY);
        }
    }
}
