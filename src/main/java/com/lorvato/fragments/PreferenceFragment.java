package com.lorvato.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvato.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Abstract fragment that shows a preference hierarchy in the ListView of its own layout. The
 * screen is bound to the list only after both a screen has been set and onActivityCreated has run, whichever
 * comes last.
 */
public abstract class PreferenceFragment extends ItemBaseFragment
        implements PreferenceManagerHelper.OnPreferenceScreenListener {

    private PreferenceManager preferenceManager;
    private ListView listView;
    private boolean screenSet;
    private boolean viewCreated;

    /**
     * Message 1 means "bind the screen". It is delivered on the looper of the thread that created
     * the fragment, so the bind runs after the current call returns.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindScreen();
            }
        }
    };

    /**
     * Posted from ensureListView rather than run inline, so the focus request happens on a later
     * loop pass once the list is in place.
     */
    private final Runnable focusRunnable = new Runnable() {
        public void run() {
            listView.focusableViewAvailable(listView);
        }
    };

    /**
     * Always returns false, so key events keep their default list handling.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Object selectedItem = listView.getSelectedItem();
            if (selectedItem instanceof Preference) {
                View selectedView = listView.getSelectedView();
            }
            return false;
        }
    };

    /**
     * Binds only when a screen exists. On API 10 and lower it also routes row clicks to the
     * preferences.
     */
    private void bindScreen() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.bind(getListView());
        }
        // Up to API 10, list clicks are passed to Preference.performClick through reflection
        if (Build.VERSION.SDK_INT <= 10) {
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Header views shift adapter positions. With 1 header, list position 3 is root
                    // adapter item 2.
                    final int headerPosition = parent instanceof ListView ? position -
                            ((ListView) parent).getHeaderViewsCount() : position;
                    final Object item = preferenceScreen.getRootAdapter().getItem(headerPosition);
                    // Rows that are not Preferences do nothing when clicked.
                    if (!(item instanceof Preference)) {
                        return;
                    }
                    final Preference preference = (Preference) item;
                    try {
                        final Method performClick = Preference.class.getDeclaredMethod(
                                "performClick",
                                PreferenceScreen.class
                        );
                        performClick.setAccessible(true);
                        performClick.invoke(preference, preferenceScreen);
                    } catch (InvocationTargetException e) {
                        // ignore
                    } catch (IllegalAccessException e) {
                        // ignore
                    } catch (NoSuchMethodException e) {
                        // ignore
                    }
                }
            });

        }
    }

    /**
     * Resolves the list once and caches it until onDestroyView() clears it. A missing android.R.id.list fails
     * the instanceof check and throws the "not a ListView" error.
     */
    private void ensureListView() {
        if (listView != null) {
            return;
        }

        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }

        View listContainer = root.findViewById(android.R.id.list);
        if (!(listContainer instanceof ListView)) {
            throw new RuntimeException(
                    "Content has view with id attribute 'android.R.id.list'"
                            + " that is not a ListView class");
        }

        listView = (ListView) listContainer;
        if (listView == null) {
            throw new RuntimeException(
                    "Your content must have a ListView whose id attribute is " +
                            "'android.R.id.list'");
        }

        listView.setOnKeyListener(keyListener);

        uiHandler.post(focusRunnable);
    }

    /**
     * At most one bind is ever queued; requests made while one is pending are dropped.
     */
    private void scheduleBind() {
        if (uiHandler.hasMessages(1)) {
            return;
        }
        uiHandler.obtainMessage(1).sendToTarget();
    }

    /**
     * preferenceManager is only created in onCreate, so anything that needs it must run after
     * super.onCreate.
     */
    private void checkSuperCalled() {
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManagerHelper.dispatchActivityDestroy(preferenceManager);
    }

    @Override
    public void onDestroyView() {
        // Clears the cached list and drops queued focus and bind work before the view goes away,
        // so neither touches a stale list.
        listView = null;
        uiHandler.removeCallbacks(focusRunnable);
        uiHandler.removeMessages(1);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = PreferenceManagerHelper.newPreferenceManager(getActivity(), 100);
        // Registered here and again in onStart() because onStop() clears it.
        PreferenceManagerHelper.setOnPreferenceTreeClickListener(preferenceManager, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        PreferenceManagerHelper.setOnPreferenceTreeClickListener(preferenceManager, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PreferenceManagerHelper.dispatchActivityStop(preferenceManager);
        // Tree clicks are not delivered while stopped; onStart() restores the listener.
        PreferenceManagerHelper.setOnPreferenceTreeClickListener(preferenceManager, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null) {
            Bundle screenBundle = new Bundle();
            screen.saveHierarchyState(screenBundle);
            // onActivityCreated reads the state back under the same key.
            outState.putBundle("android:preferences", screenBundle);
        }
    }

    /**
     * Returns the ListView on which the preferences are displayed.  You may like to call this when
     * overriding onPreferenceTreeClick(PreferenceScreen, Preference).
     *
     * @return The ListView on which the preferences are being displayed.
     */
    public ListView getListView() {
        ensureListView();
        return listView;
    }

    /**
     * Returns the root of the preference hierarchy managed by this fragment.
     *
     * @return The {@link PreferenceScreen} that is the root of the preference hierarchy.
     */
    public PreferenceScreen getPreferenceScreen() {
        return PreferenceManagerHelper.getPreferenceScreen(preferenceManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.preference_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Covers a screen set before the view existed. Later screens go through scheduleBind once
        // viewCreated is true.
        if (screenSet) {
            bindScreen();
        }

        viewCreated = true;
        // Saved state is restored after binding, into whatever screen is current.
        if (savedInstanceState != null) {
            Bundle container = savedInstanceState.getBundle("android:preferences");
            if (container != null) {
                final PreferenceScreen preferenceScreen = getPreferenceScreen();
                if (preferenceScreen != null) {
                    preferenceScreen.restoreHierarchyState(container);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PreferenceManagerHelper.dispatchActivityResult(preferenceManager, requestCode, resultCode, data);
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        // Binding happens only when the helper reports a change and the screen is non-null. Before
        // the view exists only the flag is set.
        if (PreferenceManagerHelper.setPreferences(preferenceManager, screen) && screen != null) {
            this.screenSet = true;
            if (viewCreated) {
                scheduleBind();
            }
        }
    }

    /**
     * Inflates the given XML resource and adds the preference hierarchy to the current preference
     * hierarchy.
     *
     * @param preferencesResId The XML resource ID to inflate.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        // Throws when called before onCreate.
        checkSuperCalled();

        // The current screen is passed in, so repeated calls add to one hierarchy instead of
        // replacing it.
        final PreferenceScreen prefScreen = PreferenceManagerHelper.inflateFromResource(
                preferenceManager, getActivity(), preferencesResId, getPreferenceScreen());
        setPreferenceScreen(prefScreen);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Forwarded only when getActivity() implements PreferenceClickListener. Otherwise false reports the
        // click as unhandled.
        if (getActivity() instanceof PreferenceClickListener) {
            final PreferenceClickListener listener = (PreferenceClickListener) getActivity();
            return listener.onPreferenceClick(this, preference);
        }
        return false;
    }

    /**
     * Finds a {@link Preference} based on its key.
     *
     * @param key The key of the preference to retrieve.
     * @return The {@link Preference} with the key, or null.
     * @see PreferenceManager#findPreference(CharSequence)
     */
    public Preference findPreference(CharSequence key) {
        // Returns null before onCreate, when no manager exists yet.
        if (preferenceManager == null) {
            return null;
        }
        return preferenceManager.findPreference(key);
    }

    public interface PreferenceClickListener {
        /**
         * Interface definition for a callback to be invoked when a {@link Preference} in this
         * {@link PreferenceFragment} is clicked.
         */
        boolean onPreferenceClick(final PreferenceFragment fragment, final Preference preference);
    }
}
