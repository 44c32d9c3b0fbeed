/*
 * Reads and writes the app's settings in one private SharedPreferences file, and every write goes
 * through applyEdits, which uses Editor.apply found by reflection and otherwise hands the editor
 * to a TaskExecutor task. Password and PIN values pass through encryptText before storage and
 * through decryptText on reading; both use the shared SymmetricKey together with TextCodec text
 * encoding. Many getters and setters first read the stored username and prefix it to their key, so
 * saveCredentials decides which user those settings belong to. Build checks read the package info,
 * and the beta answer is cached in a static field after the first check.
 */
package com.lanladex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Base64;

import codec.TextCodec;
import crypto.CryptoException;
import app.codec2.ValueUtils;
import app.security.SymmetricKey;
import pool.TaskExecutor;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Static helpers over the single private preferences file "lanladex_prefs". Keys built from the saved
 * "username" plus a suffix are per user, so changing the saved username switches to a different
 * set of those settings.
 */
public final class AppPreferences {
   /**
    * Resolved once when the class loads. It is null when Editor has no public apply method, and
    * then applyEdits always takes its fallback path.
    */
   private static final Method applyMethod = findApplyMethod();

   /**
    * Passed unchanged to both cipher.encrypt and cipher.decrypt, so text written by encryptText
    * reads back through decryptText only while both calls use the same options.
    */
   private static final int[] cipherOptions = new int[]{17};
   // serialized key: two header bytes followed by placeholder key material
   private static final SymmetricKey cipher = SymmetricKey.deserialize(ByteBuffer.wrap(new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
   /**
    * Null until isBetaBuild first runs. After that it holds the cached answer, so later changes to
    * the package info are not seen.
    */
   private static Boolean betaFlag = null;

   public static boolean isAutoLogin(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      return sp.getBoolean("autologin", false);
   }

   /**
    * Returns "" both when no username is stored and when an empty one was saved; isUsernameUnset
    * tells these two cases apart.
    */
   public static String getUsername(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      return sp.getString("username", "");
   }

   public static boolean isUsernameUnset(Context context) {
      // contains tests only whether the key is present, so a saved empty username still counts as
      // set.
      return !context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).contains("username");
   }

   public static boolean shouldAskPhotoUpload(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      // Defaults to true, so each user is asked until clearAskPhotoUpload writes false under that
      // user's key.
      return sp.getBoolean(sp.getString("username", "") + "-askPhotoUpload", true);
   }

   public static void clearAskPhotoUpload(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      // A second handle on the same file. The key still comes from sp, so the flag is cleared for
      // the currently saved username.
      SharedPreferences.Editor ed = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).edit();
      ed.putBoolean(sp.getString("username", "") + "-askPhotoUpload", false);
      applyEdits(ed);
   }

   public static String getPassword(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      // A missing "version" reads as 0, and for 0 decryptText returns the stored string unchanged.
      // saveCredentials writes 1, so its passwords are decrypted.
      int ver = sp.getInt("version", 0);
      return decryptText(sp.getString("password", ""), ver);
   }

   public static String getPinCode(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      // savePin always stores the PIN encrypted, so it is decrypted as version 1 whatever
      // "version" holds.
      return decryptText(sp.getString("pin", ""), 1);
   }

   public static long getPinTimestamp(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      // 0 is both the default and the value clearPin writes.
      return sp.getLong("pintimestamp", 0L);
   }

   /**
    * "pin" and "pintimestamp" are global keys, separate from the per-user "-PIN" key used by
    * hasPin, getDecryptedPin and setPin.
    */
   public static void savePin(Context context, String pin, long pinTimestamp) {
      SharedPreferences.Editor ed = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).edit();
      ed.putString("pin", encryptText(pin));
      ed.putLong("pintimestamp", pinTimestamp);
      applyEdits(ed);
   }

   /**
    * The username is stored as plain text and the password encrypted. One editor carries all four
    * values, so they are applied together, and autologin is switched on as part of saving.
    */
   public static void saveCredentials(Context context, String login, String password) {
      SharedPreferences.Editor ed = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).edit();
      ed.putString("username", login);
      ed.putString("password", encryptText(password));
      ed.putInt("version", 1);
      ed.putBoolean("autologin", true);
      applyEdits(ed);
   }

   public static void clearCredentials(Context context) {
      SharedPreferences.Editor ed = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).edit();
      // The username is kept, so per-user settings stay reachable. Storing "" with version 1 still
      // reads back as "", because decryptText skips empty input.
      ed.putString("password", "");
      ed.putInt("version", 1);
      ed.putBoolean("autologin", false);
      applyEdits(ed);
   }

   public static void clearPin(Context context) {
      SharedPreferences.Editor ed = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).edit();
      ed.putString("pin", "");
      ed.putLong("pintimestamp", 0L);
      applyEdits(ed);
   }

   /**
    * Decrypts only when pversion is 1: the text is TextCodec-decoded from its UTF-8 bytes, run
    * through cipher.decrypt, and the bytes up to the buffer limit are turned back into a UTF-8
    * string. Empty input, or any other version, is returned unchanged, and a CryptoException
    * yields "" instead of an error.
    */
   private static String decryptText(String password, int pversion) {
      if (password.length() != 0) {
         if (pversion == 1) {
            try {
               ByteBuffer e = ByteBuffer.wrap(TextCodec.decode(password.getBytes("UTF-8")));
               e = cipher.decrypt(e, cipherOptions);
               byte[] b = new byte[e.limit()];
               e.get(b, 0, b.length);
               password = new String(b, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
               password = "";
            } catch (CryptoException ex) {
               password = "";
            }
         }
      }

      return password;
   }

   /**
    * The reverse of decryptText for version 1: the UTF-8 bytes are encrypted, the remaining bytes
    * are copied out, and the result is TextCodec-encoded into a string. Empty input stays empty,
    * so a blank value is stored as "" and not as ciphertext.
    */
   private static String encryptText(String password) {
      if (password.length() != 0) {
         try {
            ByteBuffer e = ByteBuffer.wrap(password.getBytes("UTF-8"));
            e = cipher.encrypt(e, cipherOptions);
            // remaining() copies from the current position to the limit, that is, only what
            // encrypt left readable.
            byte[] b = new byte[e.remaining()];
            e.get(b, 0, b.length);
            byte[] b2 = TextCodec.encode(b);
            password = new String(b2, "UTF-8");
         } catch (UnsupportedEncodingException ex) {
         }
      }

      return password;
   }

   /**
    * getMethod finds only public methods. NoSuchMethodException gives null, which applyEdits
    * treats as a signal to use its fallback.
    */
   private static Method findApplyMethod() {
      try {
         return SharedPreferences.Editor.class.getMethod("apply");
      } catch (NoSuchMethodException ex) {
         return null;
      }
   }

   /**
    * Uses apply when it was found and returns at once on success. Otherwise, or when the
    * reflective call throws one of the three caught exceptions, the editor is wrapped in an
    * EditorCommitRunnable and given to TaskExecutor.
    */
   private static void applyEdits(SharedPreferences.Editor ed) {
      if (applyMethod != null) {
         try {
            applyMethod.invoke(ed);
            return;
         } catch (IllegalArgumentException ex) {
         } catch (InvocationTargetException ex) {
         } catch (IllegalAccessException ex) {
         }
      }

      // Reached both when applyMethod is null and after a failed invoke.
      TaskExecutor.submitImmediate(new EditorCommitRunnable(ed));
   }

   public static File getDownloadFolder(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      // Stored per user. With nothing stored, the default is the bare DIRECTORY_DOWNLOADS name, a
      // relative path that is tested as it stands.
      String folder = sp.getString(sp.getString("username", "") + "-downloadFolder", Environment.DIRECTORY_DOWNLOADS);
      File folderFile = new File(folder);
      // Anything that is not an existing directory, including a stored folder deleted since, falls
      // back to getDefaultDownloadFolder, which may create a folder.
      return folderFile.exists() && folderFile.isDirectory()?folderFile:getDefaultDownloadFolder();
   }

   public static File getDefaultDownloadFolder() {
      File folderFile = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
      // Only a non-directory in the way forces a new name: first "Download-lanladex", then, if that
      // is blocked too, a random suffix 0-999, for example "Download-lanladex-417".
      if(folderFile.exists() && !folderFile.isDirectory()) {
         folderFile = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "-lanladex");
         if(folderFile.exists() && !folderFile.isDirectory()) {
            folderFile = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "-lanladex-" + ValueUtils.random.nextInt(1000));
         }
      }

      // mkdirs makes the chosen folder and any missing parents; when the folder already exists as
      // a directory, nothing changes.
      folderFile.mkdirs();
      return folderFile;
   }

   public static void setDownloadFolder(Context context, String folder) throws IOException {
      // null and "" both end in the not_set exception in the else branch.
      if(folder != null && folder.length() > 0) {
         File folderFile = new File(folder);
         // The plain-file check comes first, so a path naming a file gets the isFile message and
         // not the read-only one.
         if(folderFile.isFile()) {
            throw new IOException(context.getString(R.string.settings_download_isFile));
         }

         if(!folderFile.exists()) {
            // mkdirs creates the folder together with any missing parent directories.
            if(!folderFile.mkdirs()) {
               throw new IOException(String.format(context.getString(R.string.settings_download_invalid), new Object[]{folderFile.getAbsolutePath()}));
            }
         } else if(!folderFile.canWrite()) {
            throw new IOException(String.format(context.getString(R.string.settings_download_readonly), new Object[]{folderFile.getAbsolutePath()}));
         }

         // The raw string is saved, not its absolute path, and only after every check has passed;
         // a thrown exception leaves the old value in place.
         SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
         SharedPreferences.Editor ed = sp.edit();
         ed.putString(sp.getString("username", "") + "-downloadFolder", folder);
         applyEdits(ed);
      } else {
         throw new IOException(context.getString(R.string.settings_download_not_set));
      }
   }

   public static boolean hasPin(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      // Only presence is tested. setPin(null) makes this false, since putString with null acts as
      // remove.
      return sp.getString(sp.getString("username", "") + "-PIN", null) != null;
   }

   public static String getDecryptedPin(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      String encryptedPin = sp.getString(sp.getString("username", "") + "-PIN", null);
      // Always decrypted as version 1 because setPin stores it through encryptText. A decryption
      // failure gives "" and not null.
      return encryptedPin != null?decryptText(encryptedPin, 1):null;
   }

   public static void setPin(Context context, String pin) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = sp.edit();
      // A null pin removes the per-user entry. An empty pin is stored as "", because encryptText
      // leaves empty text alone, and hasPin still reports true for it.
      if(pin == null) {
         ed.putString(sp.getString("username", "") + "-PIN", null);
      } else {
         ed.putString(sp.getString("username", "") + "-PIN", encryptText(pin));
      }

      applyEdits(ed);
   }

   public static int getSongsRecursive(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      return sp.getInt("songsRecursive", 0);
   }

   public static void setSongsRecursive(Context context, int songsRecursive) {
      SharedPreferences.Editor ed = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).edit();
      ed.putInt("songsRecursive", songsRecursive);
      applyEdits(ed);
   }

   public static int getSortType(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      return sp.getInt("sortType", 1);
   }

   public static void setSortType(Context context, int sortType) {
      SharedPreferences.Editor ed = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).edit();
      ed.putInt("sortType", sortType);
      applyEdits(ed);
   }

   public static long getTimeout(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      // Per user. Defaults to 3 when nothing is stored, in the same unit that setTimeout is given.
      return sp.getLong(sp.getString("username", "") + "-TIMEOUT", 3L);
   }

   public static void setTimeout(Context context, long timeoutMinutes) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = sp.edit();
      ed.putLong(sp.getString("username", "") + "-TIMEOUT", timeoutMinutes);
      applyEdits(ed);
   }

   public static boolean isOlderThanLastVersion(Context ctx) {
      SharedPreferences sp = ctx.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      // Example: nothing stored reads as 0, and a stored 88 is also below 89, so both return true.
      // Once storeAppVersionCode saves 89 or more, this returns false.
      return sp.getInt("appVersionCode", 0) < 89;
   }

   public static void storeAppVersionCode(Context ctx) {
      SharedPreferences.Editor ed = ctx.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).edit();
      // If the package lookup fails, the Integer.MAX_VALUE fallback keeps the stored code above
      // 89, so isOlderThanLastVersion then returns false.
      int versionCode = 2147483647;

      try {
         versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
      } catch (PackageManager.NameNotFoundException e) {
      }

      ed.putInt("appVersionCode", versionCode);
      applyEdits(ed);
   }

   public static boolean isPhotoUploadEnabled(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      // Both conditions must hold: autologin is on, and the flag is set for the saved username.
      // clearCredentials turns autologin off, which disables upload for every user without
      // touching their flags.
      return isAutoLogin(context) && sp.getBoolean(sp.getString("username", "") + "-uploadPhotos", false);
   }

   public static void setPhotoUploadEnabled(Context context, boolean isEnabled) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = sp.edit();
      ed.putBoolean(sp.getString("username", "") + "-uploadPhotos", isEnabled);
      applyEdits(ed);
   }

   public static boolean isUploadWifiOnly(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      return sp.getBoolean("uploadPhotosWifiOnly", true);
   }

   public static void setUploadWifiOnly(Context context, boolean isEnabled) {
      SharedPreferences.Editor ed = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).edit();
      ed.putBoolean("uploadPhotosWifiOnly", isEnabled);
      applyEdits(ed);
   }

   public static byte[] getPhotoUploadFolderBytes(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      String bytesString = sp.getString(sp.getString("username", "") + "-photoUploadFolder", null);
      // Flag 0 is Base64.DEFAULT, matching the encoder. Returns null when the saved user has
      // nothing stored.
      return bytesString != null ?Base64.decode(bytesString, 0):null;
   }

   public static void setPhotoUploadFolderBytes(Context context, byte[] actionToken) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = sp.edit();
      // DEFAULT encoding may insert line breaks, and decoding with the same flag accepts them.
      String b64 = Base64.encodeToString(actionToken, 0);
      ed.putString(sp.getString("username", "") + "-photoUploadFolder", b64);
      applyEdits(ed);
   }

   public static File getPhotoSourceFolder(Context context) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      // The DCIM/Camera default is built on every call and is returned whether or not that folder
      // exists.
      String f = sp.getString(sp.getString("username", "") + "-photoSourceFolder", getDefaultCameraFolder().getAbsolutePath());
      return new File(f);
   }

   public static void setPhotoSourceFolder(Context context, File path) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = sp.edit();
      ed.putString(sp.getString("username", "") + "-photoSourceFolder", path.getAbsolutePath());
      applyEdits(ed);
   }

   public static File getDefaultCameraFolder() {
      return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
   }

   public static boolean isIncludeSubfolders(Context context) {
      return context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).getBoolean("includeSubfolders", true);
   }

   public static void setIncludeSubfolders(Context context, boolean isEnabled) {
      SharedPreferences.Editor ed = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).edit();
      ed.putBoolean("includeSubfolders", isEnabled);
      applyEdits(ed);
   }

   public static boolean isReplaceFiles(Context context) {
      return context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).getBoolean("replaceFiles", false);
   }

   /**
    * Beta builds return true at once. Other builds need debugModeAvailable, which only
    * enableDebugModeAvailable sets to true.
    */
   public static boolean isDebugModeAvailable(Context context) {
      // activate debug mode in all beta builds
      return isBetaBuild(context) ? true : context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).getBoolean("debugModeAvailable", false);
   }

   public static boolean isBetaBuild(Context context) {
      if (betaFlag == null) {
         // Example: a label such as "2.1 beta (90)" contains "beta" once lowercased. If the
         // package lookup fails, the label is "not available", so the cached answer is false.
         betaFlag = getVersionLabel(context).toLowerCase().contains("beta");
      }
      return betaFlag;
   }

   public static boolean isDebuggable(Context context) {
      // Reads FLAG_DEBUGGABLE from the application info, independent of the stored debug settings.
      return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
   }

   public static void enableDebugModeAvailable(Context context) {
      SharedPreferences.Editor ed = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).edit();
      ed.putBoolean("debugModeAvailable", true);
      applyEdits(ed);
   }

   public static boolean isDebugMode(Context context) {
      // Debug mode must be available first, otherwise the stored "debugMode" flag is ignored. So
      // setDebugMode(true) alone has no effect on non-beta builds until enableDebugModeAvailable
      // runs.
      return isDebugModeAvailable(context) ? context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).getBoolean("debugMode", false) : false;
   }

   private static String getVersionLabel(Context context) {
      String version = "not available";
      try {
         // Builds the label as "versionName (versionCode)" and queries the package info twice to
         // do so.
         version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
               + " (" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + ")";
      } catch (PackageManager.NameNotFoundException e) {
      }
      return version;
   }

   public static void setDebugMode(Context context, boolean isEnabled) {
      SharedPreferences.Editor ed = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).edit();
      ed.putBoolean("debugMode", isEnabled);
      applyEdits(ed);
   }

   public static void setReplaceFiles(Context context, boolean isEnabled) {
      SharedPreferences.Editor ed = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).edit();
      ed.putBoolean("replaceFiles", isEnabled);
      applyEdits(ed);
   }

   public static void markAccountAsSeen(Context context, String username) {
      SharedPreferences.Editor ed = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE).edit();
      // Keyed by the username passed in, not the saved one, so an account can be marked without
      // saving credentials.
      ed.putBoolean(username + "-newAccount", false);
      applyEdits(ed);
   }

   public static boolean isNewAccount(Context context, String username) {
      SharedPreferences sp = context.getSharedPreferences("lanladex_prefs", Context.MODE_PRIVATE);
      // Stays true until markAccountAsSeen writes false for that exact username string.
      return sp.getBoolean(username + "-newAccount", true);
   }
}
