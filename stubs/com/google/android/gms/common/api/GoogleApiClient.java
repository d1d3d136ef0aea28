// Stand-in for Google Play services' client (sign-in stand-in). connect() signs in with the
// device's Google account (AccountManager, type "com.google"): with one, the client is
// connected and each ConnectionCallbacks gets onConnected on the main looper; with none, each
// OnConnectionFailedListener gets a ConnectionResult without resolution. The game services it
// is used with are in com.google.android.gms.games.Games.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context mContext;
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			mContext = context;
		}

		/**
		 * The API is ignored here, unlike Play services, which builds the client around the APIs
		 * added; connecting here does not depend on them.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Builder mBuilder;
	private volatile String mAccountName;

	GoogleApiClient(Builder builder) {
		mBuilder = builder;
	}

	public void connect() {
		Account[] accounts = AccountManager.get(mBuilder.mContext).getAccountsByType("com.google");
		// Unlike Play services, there is no sign-in screen or account choice: the first Google
		// account found is used.
		Handler main = new Handler(Looper.getMainLooper());
		if (accounts.length > 0) {
			mAccountName = accounts[0].name;
			for (final ConnectionCallbacks callbacks : mBuilder.mCallbacks) {
				main.post(new Runnable() {
					public void run() {
						callbacks.onConnected(null);
					}
				});
			}
		} else {
			for (final OnConnectionFailedListener listener : mBuilder.mFailedListeners) {
				main.post(new Runnable() {
					public void run() {
						listener.onConnectionFailed(new ConnectionResult());
					}
				});
			}
		}
	}

	public void disconnect() {
		mAccountName = null;
	}

	public boolean isConnected() {
		return mAccountName != null;
	}

	/** The signed-in account's name, or null while not connected. */
	public String getAccountName() {
		return mAccountName;
	}
}
