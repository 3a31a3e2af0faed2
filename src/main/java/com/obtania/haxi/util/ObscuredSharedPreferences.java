/*
 * Wraps a plain SharedPreferences file so that string values are turned into AES ciphertext on the
 * way in and back into text on the way out, while keys stay in clear. getPrefs builds the wrapper,
 * and the constructor derives the one key that obscure and reveal share for the wrapper's life.
 * Writes go through ObscuredEditor, which calls the outer obscure before handing the result to the
 * delegate's editor, and getString calls reveal on what the delegate holds. contains, remove,
 * clear and listener registration go straight to the delegate.
 */
package com.obtania.haxi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.obtania.haxi.BuildConstants;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose string values are stored obscured: AES with a key derived from the
 * package name and the device's ANDROID_ID, a random IV in front, Base64 on disk. getString reads
 * them back in clear. A value that cannot be read back (e.g. after ANDROID_ID changed) counts as
 * missing. Only strings are supported; the other typed getters and putters throw.
 */
public class ObscuredSharedPreferences implements SharedPreferences {

	private static final String TAG = ObscuredSharedPreferences.class.getSimpleName();
	/**
	 * With PKCS5 padding the ciphertext is the value's UTF-8 length rounded up to the next
	 * multiple of 16, adding 1 to 16 bytes: a 5-byte value gives 16 bytes, a 16-byte value gives
	 * 32.
	 */
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * The AES block size; CBC needs an IV of exactly this length, and the stored bytes begin with
	 * it.
	 */
	private static final int IV_LENGTH = 16;

	private final SharedPreferences _delegate;
	/**
	 * Same package and same ANDROID_ID give the same key, so values written in one run can be read
	 * in the next.
	 */
	private final SecretKeySpec _key;

	private ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
		_delegate = delegate;
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((context.getPackageName() + androidId).getBytes("UTF-8"));
			// SHA-256 gives 32 bytes; only the first 16 are kept, which makes an AES-128 key.
			_key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (Exception e) {
			// Java requires every runtime to support SHA-256 and UTF-8, so this path is not
			// expected on a conforming platform.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each call builds a new wrapper and derives the key again; mode is passed to the plain file
	 * unchanged.
	 */
	public static SharedPreferences getPrefs(Context context, String name, int mode) {
		return new ObscuredSharedPreferences(context, context.getSharedPreferences(name, mode));
	}

	private String obscure(String value) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV per write means the same value stored twice gives different text, so
			// stored strings cannot be compared to find equal values.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, _key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
			// The IV fills bytes 0 to 15 and the ciphertext follows; a 5-byte value gives 16 + 16
			// = 32 bytes, which Base64 turns into 44 characters.
			byte[] all = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
			// NO_WRAP keeps the text on one line and must match the flag reveal decodes with.
			return Base64.encodeToString(all, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String reveal(String stored) {
		try {
			// Bad Base64, a value shorter than the IV, a wrong key or a failed padding check all
			// throw and end in the catch below.
			byte[] all = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, _key, new IvParameterSpec(all, 0, IV_LENGTH));
			return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), "UTF-8");
		} catch (Exception e) {
			if (BuildConstants.IS_LOG_ENABLED) Log.w(TAG, "Could not read stored value: " + e);
			// Null makes getString fall back to the caller's default.
			return null;
		}
	}

	@Override
	public String getString(String key, String defValue) {
		// A missing key and an unreadable value both end in defValue.
		String stored = _delegate.getString(key, null);
		String value = stored == null ? null : reveal(stored);
		return value == null ? defValue : value;
	}

	@Override
	public boolean contains(String key) {
		// Checks the stored key only, so this can be true while getString still returns the
		// default.
		return _delegate.contains(key);
	}

	@Override
	public Editor edit() {
		// Each call wraps a new delegate editor; nothing is stored until its commit or apply.
		return new ObscuredEditor(_delegate.edit());
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		_delegate.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		_delegate.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * These getters throw, so this wrapper must not be passed to code that reads all entries or
	 * typed values.
	 */
	@Override public Map<String, ?> getAll() { throw new UnsupportedOperationException(); }
	@Override public Set<String> getStringSet(String key, Set<String> defValues) { throw new UnsupportedOperationException(); }
	@Override public int getInt(String key, int defValue) { throw new UnsupportedOperationException(); }
	@Override public long getLong(String key, long defValue) { throw new UnsupportedOperationException(); }
	@Override public float getFloat(String key, float defValue) { throw new UnsupportedOperationException(); }
	@Override public boolean getBoolean(String key, boolean defValue) { throw new UnsupportedOperationException(); }

	/**
	 * Obscures strings on their way in; remove, clear, commit and apply go straight through.
	 */
	private class ObscuredEditor implements Editor {
		/**
		 * Non-static so putString can reach the outer class's key through obscure.
		 */
		private final Editor _editor;

		ObscuredEditor(Editor editor) {
			_editor = editor;
		}

		@Override
		public Editor putString(String key, String value) {
			// A null value removes the key, as in the plain SharedPreferences.
			_editor.putString(key, value == null ? null : obscure(value));
			// Returning the wrapper, not the delegate editor, keeps chained putString calls
			// obscured.
			return this;
		}

		@Override
		public Editor remove(String key) {
			// Keys are stored in clear, so remove needs no conversion.
			_editor.remove(key);
			return this;
		}

		@Override
		public Editor clear() {
			_editor.clear();
			return this;
		}

		@Override
		public boolean commit() {
			return _editor.commit();
		}

		@Override
		public void apply() {
			_editor.apply();
		}

		/**
		 * Only putString is supported; every typed putter throws.
		 */
		@Override public Editor putStringSet(String key, Set<String> values) { throw new UnsupportedOperationException(); }
		@Override public Editor putInt(String key, int value) { throw new UnsupportedOperationException(); }
		@Override public Editor putLong(String key, long value) { throw new UnsupportedOperationException(); }
		@Override public Editor putFloat(String key, float value) { throw new UnsupportedOperationException(); }
		@Override public Editor putBoolean(String key, boolean value) { throw new UnsupportedOperationException(); }
	}
}
