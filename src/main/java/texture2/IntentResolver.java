/*
 * Turns an intent's data uri into a PickResult that either carries an Intent opening
 * MainContentActivity or gives an error reason. resolve picks the route from the lowercased text
 * after the last dot of the uri's last path segment: txt goes to the cache-file check in
 * resolveCached, txd and dff to the read-write open check in openAsIntent, and anything else
 * fails. Both routes retry once with the uri rewritten by toFileUri when the first attempt yields
 * a PickError. One UriAccessChecker instance serves every cache check on a resolver.
 */
package texture2;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.activities.MainContentActivity;

import app.txd2.PickResult;

import app.games.KnownTitles;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class IntentResolver {
   public static final Defaults companion = new Defaults(null);
   private final UriAccessChecker checker = new UriAccessChecker();

   private final Uri toFileUri(Uri uri) {
      // Translates external storage document uris and file:/// paths to file uris.
      Uri fileUri = null;
      // Any exception while decoding or parsing gives null, which callers take as no second
      // attempt.
      try {
         String path = Uri.decode(String.valueOf(uri.getPath()));
         if (Intrinsics.areEqual(uri.getHost(), "com.android.externalstorage.documents")) {
            if (StringsKt.startsWith(path, "/document/primary:", false)) {
               String newPath = StringsKt.substringAfter(path, "/document/primary:", "");
               return Uri.parse("file:///" + Environment.getExternalStorageDirectory() + "/" + newPath);
            }
         }
         if (StringsKt.startsWith(path, "file:///", false)) {
            String newPath = StringsKt.substringAfter(path, "file:///", "");
            fileUri = Uri.parse("file:///" + newPath);
         }
      } catch (Exception ex) {
         fileUri = null;
      }
      return fileUri;
   }

   private final PickResult resolveTxt(Uri uri) {
      PickResult cached = resolveCached(uri);
      // Only an error triggers the retry; when toFileUri gives a uri, its result replaces the
      // first even if it is also an error, since resolveCached never returns null.
      if (cached instanceof PickResult.PickError) {
         Uri fileUri = toFileUri(uri);
         if (fileUri != null) {
            PickResult res = resolveCached(fileUri);
            if (res != null) {
               return res;
            }
         }
         return cached;
      }
      return cached;
   }

   private final PickResult resolveCached(Uri uri) {
      try {
         String txtName = ImageExtensionsKt.getDecodedName(uri);
         // A name found in both title sets counts as SA because that set is tested first; a name
         // in neither stops here with CACHE_NOT_FOUND.
         String game = KnownTitles.INSTANCE.getSaTitles().contains(txtName) ? "SA" : (KnownTitles.INSTANCE.getVcTitles().contains(txtName) ? "VC" : null);
         if (game == null) {
            return new PickResult.PickError(PickResult.PickErrorReason.CACHE_NOT_FOUND);
         }
         // baseName is the text before the last dot, e.g. gta3 for gta3.txt; prefix is the uri
         // with the name removed, so .../dir/gta3.txt yields .../dir/gta3.dxt.dat and the like.
         String baseName = StringsKt.substringBeforeLast(ImageExtensionsKt.getDecodedName(uri), '.', "");
         String prefix = StringsKt.replace(uri.toString(), ImageExtensionsKt.getDecodedName(uri), "", false);
         Uri dxtDatLoc = Uri.parse(prefix + baseName + ".dxt.dat");
         Uri dxtTmbLoc = Uri.parse(prefix + baseName + ".dxt.tmb");
         Uri dxtTocLoc = Uri.parse(prefix + baseName + ".dxt.toc");
         Uri etcDatLoc = Uri.parse(prefix + baseName + ".etc.dat");
         Uri etcTmbLoc = Uri.parse(prefix + baseName + ".etc.tmb");
         Uri etcTocLoc = Uri.parse(prefix + baseName + ".etc.toc");
         Uri pvrDatLoc = Uri.parse(prefix + baseName + ".pvr.dat");
         Uri pvrTmbLoc = Uri.parse(prefix + baseName + ".pvr.tmb");
         Uri pvrTocLoc = Uri.parse(prefix + baseName + ".pvr.toc");
         Uri uncTmbLoc = Uri.parse(prefix + baseName + ".unc.tmb");
         // The txt itself must be writable, while each cache format needs only to be readable, and
         // only as a complete dat, tmb and toc triple.
         boolean txtWritable = checker.isWritable(uri);
         boolean dxtValid = checker.areReadable(dxtDatLoc, dxtTmbLoc, dxtTocLoc);
         boolean etcValid = checker.areReadable(etcDatLoc, etcTmbLoc, etcTocLoc);
         boolean pvrValid = checker.areReadable(pvrDatLoc, pvrTmbLoc, pvrTocLoc);
         boolean uncValid = checker.isReadable(uncTmbLoc);
         // At least one complete triple is required; the unc thumbnail is optional and is only
         // added as an extra when readable.
         if (txtWritable && (dxtValid || etcValid || pvrValid)) {
            Intent intent = new Intent(TXD_Tool.getAppContext(), MainContentActivity.class);
            intent.setAction("com.ixrorix.txdw.action.OPEN");
            intent.putExtra("com.ixrorix.txdw.extra.EXTENSION", "txt");
            intent.setData(uri);
            // CLEAR_TOP with SINGLE_TOP delivers the intent to a MainContentActivity already on
            // the back stack instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (dxtValid) {
               intent.putExtra("dxtdat", dxtDatLoc.toString());
               intent.putExtra("dxttmb", dxtTmbLoc.toString());
               intent.putExtra("dxttoc", dxtTocLoc.toString());
            }
            if (etcValid) {
               intent.putExtra("etcdat", etcDatLoc.toString());
               intent.putExtra("etctmb", etcTmbLoc.toString());
               intent.putExtra("etctoc", etcTocLoc.toString());
            }
            if (pvrValid) {
               intent.putExtra("pvrdat", pvrDatLoc.toString());
               intent.putExtra("pvrtmb", pvrTmbLoc.toString());
               intent.putExtra("pvrtoc", pvrTocLoc.toString());
            }
            if (uncValid) {
               intent.putExtra("unctmb", uncTmbLoc.toString());
            }
            intent.putExtra("txt", uri.toString());
            intent.putExtra("txtname", txtName);
            // cacheFolder is the uri text with the name removed, so it keeps whatever preceded the
            // name.
            intent.putExtra("cacheFolder", prefix);
            // menu.txt returns PickSelectCache and gets no game extra; every other known title
            // returns PickSuccess carrying SA or VC.
            if (Intrinsics.areEqual(txtName, "menu.txt")) {
               return new PickResult.PickSelectCache(intent);
            } else {
               intent.putExtra("game", game);
               return new PickResult.PickSuccess(intent);
            }
         } else {
            return new PickResult.PickError(PickResult.PickErrorReason.CACHE_NOT_FOUND);
         }
      } catch (Exception e) {
         return new PickResult.PickError(PickResult.PickErrorReason.CACHE_NOT_FOUND);
      }
   }

   private final PickResult resolveWithExtension(Uri uri, String extension) {
      PickResult direct = openAsIntent(uri, extension);
      // Same retry rule as resolveTxt; openAsIntent never returns null, so a rewritten file uri's
      // result always wins.
      if (direct instanceof PickResult.PickError) {
         Uri fileUri = toFileUri(uri);
         if (fileUri != null) {
            PickResult res = openAsIntent(fileUri, extension);
            if (res != null) {
               return res;
            }
         }
         return direct;
      }
      return direct;
   }

   private final PickResult openAsIntent(Uri uri, String extension) {
      try {
         // Opening in rw mode tests that the uri can be opened for reading and writing; the
         // descriptor is closed at once, and a null descriptor still counts as success.
         ParcelFileDescriptor pdf = TXD_Tool.getAppContext().getContentResolver().openFileDescriptor(uri, "rw");
         if (pdf != null) {
            pdf.close();
         }
         Intent intent = new Intent(TXD_Tool.getAppContext(), MainContentActivity.class);
         intent.setAction("com.ixrorix.txdw.action.OPEN");
         intent.putExtra("com.ixrorix.txdw.extra.EXTENSION", extension);
         intent.setData(uri);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
         return new PickResult.PickSuccess(intent);
      } catch (Exception e) {
         // Any exception, such as a missing file or a denied permission, becomes
         // FILE_NOT_ACCESSIBLE.
         return new PickResult.PickError(PickResult.PickErrorReason.FILE_NOT_ACCESSIBLE);
      }
   }

   public final PickResult resolve(Intent intent) {
      Uri data = intent.getData();
      if (data == null) {
         return new PickResult.PickError(PickResult.PickErrorReason.FILE_NOT_ACCESSIBLE);
      } else {
         String lastSegment = data.getLastPathSegment();
         // Lowercasing makes GTA3.TXD match txd; a segment with no dot gives an empty extension,
         // which matches no branch.
         String extension = lastSegment != null ? StringsKt.substringAfterLast(lastSegment, '.', "").toLowerCase() : null;
         if (extension != null) {
            int hashCode = extension.hashCode();

            // Each hash test is paired with an equals check, so only the exact strings txt, txd
            // and dff pick a route; anything else falls through to FILE_NOT_ACCESSIBLE.
            if (hashCode != 99364) {
               if (hashCode != 115296) {
                  if (hashCode == 115312 && extension.equals("txt")) {
                     return resolveTxt(data);
                  }
               } else if (extension.equals("txd")) {
                  return resolveWithExtension(data, "txd");
               }
            } else if (extension.equals("dff")) {
               return resolveWithExtension(data, "dff");
            }
         }
         return new PickResult.PickError(PickResult.PickErrorReason.FILE_NOT_ACCESSIBLE);
      }
   }

   /**
    * Holder with no members; the constructor taking a marker only forwards to the private one.
    */
   public static final class Defaults {
      private Defaults() {
      }

      public Defaults(DefaultConstructorMarker marker) {
         this();
      }
   }
}
