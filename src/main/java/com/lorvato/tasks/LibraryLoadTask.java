package com.lorvato.tasks;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorvato.models.LibraryModels;
import com.lorvato.models.Sermon;
import com.lorvato.models.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Brings the user's library in Realm up to date with the API. The user's sku codes are fetched;
 * the sermons of codes the API reports revoked are removed; the sermons of codes not stored yet
 * are fetched in pages and stored. A Sermon's sku code is its associated_sku.
 *
 * API, under BASE_URL + "/v2/users/{userId}/library":
 * - GET  /sku_codes          -> {"data": {"sku_codes": [...]}}
 * - POST /revoked  {"local_sku_codes": [...]} -> {"data": {"sku_codes": [...]}}, the revoked ones
 * - POST /items    {"sku_codes": [...]}       -> {"data": [sermon, ...]}
 */
public class LibraryLoadTask {
    private static final String TAG = "LibraryLoadTask";
    private static final String BASE_URL = "https://api2.ministry.example";
    private static final int PAGE_SIZE = 25;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private final String userId;

    private volatile int total;
    private volatile int progress;

    private LibraryLoadTask(String userId) {
        this.userId = userId;
    }

    public static class LibraryLoadTaskFactory {
        public static LibraryLoadTask create(String userId) {
            return new LibraryLoadTask(userId);
        }
    }

    /**
     * Runs the update on a background thread when subscribed. It emits true on the main thread
     * each time a sermon is stored (getProgress of getTotal), and completes when the library is up
     * to date; a failed request ends it with the error.
     */
    public Observable<Boolean> load() {
        return Observable.create(this::run)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Updates the library in the background; a failure is only logged.
     */
    public void refresh() {
        load().subscribe(stored -> { }, error -> Log.e(TAG, "Library refresh failed", error));
    }

    /**
     * The number of sermons the running update fetches.
     */
    public int getTotal() {
        return total;
    }

    /**
     * The number of those stored so far.
     */
    public int getProgress() {
        return progress;
    }

    private void run(ObservableEmitter<Boolean> emitter) throws IOException {
        List<String> localCodes = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        try {
            for (Sermon sermon : realm.where(Sermon.class).findAll()) {
                localCodes.add(sermon.getAssociatedSku());
            }
        } finally {
            realm.close();
        }

        List<String> codes = get("/sku_codes", LibraryModels.LibDiffResult.class).getData().getSku_codes();
        List<String> revoked = localCodes.isEmpty() ? new ArrayList<>()
                : post("/revoked", new LibraryModels.UserLibraryDiffRequest(localCodes),
                        LibraryModels.RevokedSermons.class).getData().getSku_codes();
        removeSermons(revoked);

        List<String> missing = new ArrayList<>(codes);
        missing.removeAll(localCodes);
        missing.removeAll(revoked);
        total = missing.size();
        progress = 0;

        for (int start = 0; start < missing.size() && !emitter.isDisposed(); start += PAGE_SIZE) {
            List<String> page = missing.subList(start, Math.min(start + PAGE_SIZE, missing.size()));
            List<Sermon> sermons = post("/items", new LibraryModels.UserLibraryRequest(new ArrayList<>(page)),
                    LibraryModels.LibItemResult.class).getData();
            for (Sermon sermon : sermons) {
                storeSermon(sermon);
                progress++;
                emitter.onNext(true);
            }
        }
        emitter.onComplete();
    }

    private void storeSermon(Sermon sermon) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            realm.copyToRealm(sermon);
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    private void removeSermons(List<String> codes) {
        if (codes.isEmpty()) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            for (String code : codes) {
                for (Sermon sermon : realm.where(Sermon.class).equalTo("associatedSku", code).findAll()) {
                    for (Track track : sermon.getTracks()) {
                        realm.where(Track.class).equalTo("identifier", track.getIdentifier()).findAll().deleteAllFromRealm();
                    }
                }
                realm.where(Sermon.class).equalTo("associatedSku", code).findAll().deleteAllFromRealm();
            }
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    private <T> T get(String path, Class<T> type) throws IOException {
        return execute(new Request.Builder().url(url(path)).get().build(), type);
    }

    private <T> T post(String path, Object body, Class<T> type) throws IOException {
        return execute(new Request.Builder().url(url(path)).post(RequestBody.create(gson.toJson(body), JSON)).build(), type);
    }

    private String url(String path) {
        return BASE_URL + "/v2/users/" + userId + "/library" + path;
    }

    private <T> T execute(Request request, Class<T> type) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(request.method() + " " + request.url() + " failed: " + response.code());
            }
            return gson.fromJson(response.body().charStream(), type);
        }
    }
}
