/*
 * Unpacks bundled app assets into device directories and records the directories the rest of the
 * app reads them from. The static create() picks a home folder by trying candidate paths in order
 * through tryHomeFolder(). That method fills the private, cache, lib and home directory fields,
 * asks the core whether assets need refreshing, then copies doc, image, font, XML, text and sound
 * assets while sending progress values to the service. Every copy helper shares the
 * updateAvailable flag: when it is false, files already on disk are kept. The class also holds
 * encoded string tables that decode() turns back into text.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.ralbenex.mp.FileUtil;
import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * An instance serves one setup pass: create() releases the context at the end, and the setup and
 * extract methods all read the context, so they must run before release().
 */
public class AssetInstaller {
    static {
        // Each array is one string stored in the form decode() reverses, so its elements are not
        // characters themselves; decodeK, decodeC, decodeN and decodeI read encodedK2, encodedCc,
        // encodedN2 and encodedI2 this way, each passing decodeShift.
        encodedI = new short[] { 97, 68, 126, 33, 116 };
        encodedJ = new short[] { 100, 86, 125, 79, 101, 76, 96, 115,
                108, 65, 97, 118, 104, 94, 101, 70, 86, 121, 76, 117, 89,
                111, 109, 99, 70, 103, 85, 106, 79 };
        encodedK = new short[] { 117, 85, 99, 39, 127, 94, 123, 47, 84,
                79, 99, 123, 121, 120, 73, 144, 176, 153, 166, 159 };
        encodedL = new short[] { 87, 99, 69, 38, 93, 106, 68, 146, 75,
                105, 76, 86, 186, 109, 190, 144, 189, 130, 191, 70, 160,
                129, 187, 129, 170, 183, 169, 182, 171, 122, 73, 145, 167,
                131, 146, 190, 137, 175, 155, 189, 240, 211, 242, 145,
                189, 196 };
        encodedM = new short[] { 117, 85, 99 };
        encodedN = new short[] { 86, 121, 70, 120, 111, 125, 74, 150,
                77, 103, 77 };
        encodedO = new short[] { 65, 98, 82, 125, 66, 124, 107, 97, 182,
                154, 73, 107, 73 };
        encodedP = new short[] { 70, 117, 76, 106, 181, 77, 78, 144, 77,
                108 };
        encodedQ = new short[] { 66, 113, 68, 125, 88, 97, 180, 149, 80,
                105, 181, 105, 191, 156, 73, 153, 164 };
        encodedR = new short[] { 88, 113, 67, 104, 110, 125, 75, 108,
                75, 146, 179, 105 };
        encodedS = new short[] { 70, 117, 76, 106, 181, 95, 79, 145, 74,
                148 };
        encodedT = new short[] { 89, 113, 72, 74, 89, 108, 74, 101, 65,
                151 };
        // Stored values climb along this long array because decode() subtracts the shift times the
        // index, so with decodeShift 2 the element at index 100 loses 200 before it becomes a
        // character.
        encodedU = new short[] { 121, 89, 121, 90, 101, 102, 121, 78,
                102, 107, 75, 149, 180, 151, 177, 119, 109, 139, 96, 122,
                93, 105, 69, 102, 69, 97, 183, 107, 77, 153, 64, 109, 185,
                153, 185, 154, 191, 163, 163, 131, 165, 177, 173, 133,
                249, 218, 137, 191, 150, 185, 239, 219, 141, 165, 213,
                206, 231, 204, 240, 211, 223, 174, 217, 255, 224, 165,
                253, 213, 140, 217, 310, 175, 307, 235, 311, 219, 248,
                255, 314, 260, 292, 273, 209, 268, 194, 273, 302, 246,
                301, 270, 314, 275, 216, 280, 196, 237, 272, 273, 301,
                280, 318, 285, 278, 235, 380, 343, 317, 282, 371, 304,
                314, 311, 377, 329, 268, 313, 282, 348, 370, 339, 359,
                325, 382, 348, 326, 344, 378, 292, 368, 294, 361, 322,
                344, 299, 329, 330, 359, 401, 436, 411, 434, 372, 327,
                402, 443, 406, 423, 354, 355, 366, 421, 354, 421, 411,
                419, 398, 347, 436, 438, 438, 407, 406, 387, 408, 395,
                425, 432, 431, 418, 442, 398, 466, 501, 473, 414, 442,
                508, 425, 507, 472, 493, 432, 384, 427, 494, 455, 413,
                426, 399, 505, 468, 453, 474, 465, 461, 473, 450, 483,
                456, 427, 566, 465, 505, 528, 572, 542, 465, 479, 558,
                507, 474, 523, 493, 515, 535, 499, 535, 564, 458, 525,
                518, 509, 458, 482, 541, 526, 569, 518, 554, 561, 512,
                524, 624, 495, 575, 604, 624, 515, 626, 606, 630, 568,
                638, 583, 614, 544, 597, 548, 606, 595, 626, 595, 520,
                610, 597, 604, 517, 580, 515, 551, 621, 656, 599, 559,
                629, 631, 623, 660, 635, 606, 613, 640, 599, 584, 585,
                611, 582, 665, 693, 650, 583, 622, 680, 628, 696, 664,
                607, 697, 664, 697, 675, 654, 672, 680, 667, 655, 691,
                662, 691, 728, 659, 720, 651, 707, 663, 729, 749, 713,
                686, 758, 727, 715, 663, 683, 746, 727, 757, 728, 752,
                705, 734, 676, 718, 740, 705, 715, 762, 716, 706, 795,
                748, 732, 831, 758, 740, 768, 816, 709, 748, 768, 829,
                761, 801, 716, 747, 782, 718, 759, 733, 771, 704, 801,
                796, 743, 825, 809, 792, 851, 713, 790, 805, 806, 797,
                826, 777, 851, 792, 799, 865, 828, 797, 782, 789, 810,
                877, 840, 769, 812, 872, 882, 877, 885, 848, 860, 890,
                833, 889, 856, 893, 841, 889, 834 };
        encodedV = new short[] { 87, 99, 69, 38, 93, 106, 68, 146, 75,
                105, 76, 86, 186, 109, 190, 144, 189, 130, 191, 70, 160,
                129, 187, 129, 170, 183, 169, 182, 171, 122, 187, 177,
                134, 170, 157, 170, 161, 185, 142, 189, 131, 165, 140,
                180, 243, 212, 241, 211, 237, };
        encodedW = new short[] { 87, 99, 69, 38, 93, 106, 68, 146, 75,
                105, 76, 86, 186, 109, 190, 144, 189, 130, 191, 70, 160,
                129, 187, 129, 170, 183, 169, 182, 171, 122, 177, 152,
                157, 183, 157, 166, 143, 161, 142, 167, 151, 165, 242,
                222, 245, 175, 245, };
        encodedX = new short[] { 87, 99, 69, 38, 93, 106, 68, 146, 75,
                105, 76, 86, 186, 109, 190, 144, 189, 130, 191, 70, 160,
                129, 187, 129, 170, 183, 169, 182, 171, 122, 177, 152,
                157, 183, 157, 166, 143, 189, 170, 161, 247, 213, 244,
                216, 144, 209, 251, 192, 241, 194, 253, 202, };
        encodedY = new short[] { 97, 66, 123, 70, 99, 115, 110 };
        encodedZ = new short[] { 102, 71, 113 };
        encodedA = new short[] { 103, 88, 113, 37, 75, 97, 180, 100, 86,
                119, 97 };
        encodedB = new short[] { 103, 88, 113, 42, 9, 82, 87, 101, 176,
                104, 82, 123, 109 };
        encodedCc = new short[] { 103, 88, 113, 33, 13 };
        encodedD = new short[] { 103, 88, 113, 33, 14, 45, 118 };
        encodedE = new short[] { 98, 68 };
        encodedF = new short[] { 115, 68 };
        encodedG = new short[] { 115, 70 };
        encodedH = new short[] { 68, 120, 71, 102, 89 };
        encodedI2 = new short[] { 85, 98, 92, 106, 67, 97, 68, 127, 77,
                100 };
        encodedJ2 = new short[] { 95, 126, 77, 127, 79, 124, 64, 102,
                124, 86, 124, 91, 184, 64, 161, 151 };
        encodedK2 = new short[] { 87, 99, 69, 38, 93, 106, 68, 146, 75,
                105, 76, 86, 186, 109, 190, 144, 189, 130, 191, 70, 95,
                96, 69, 99, 79, 131, 180, 109, 79, 109, 190, 131, 177 };
        encodedL2 = new short[] { 85, 98, 92, 106, 67, 97, 68, 46, 180,
                101, 178, 145, 181, 159, 187, 149, 187, 130, 102, 125,
                66, 108, 69, 146, 74, 101, 188 };
        encodedM2 = new short[] { 85, 98, 92, 106, 67, 97, 68, 46, 180,
                101, 178, 145, 181, 159, 187, 149, 187, 130, 102, 127,
                89, 108, 191, 125, 71, 103, 183, 153, 178, 156, 187 };
        encodedN2 = new short[] { 87, 120, 93, 123, 71, 95, 89, 104, 72,
                105, 182, 111, 83, 158, 91, 145, 184, 154, 64, 153, 174,
                133, 161, 179, 151, 137, 151, 182 };
        encodedO2 = new short[] { 87, 99, 69, 38, 93, 106, 68, 146, 75,
                105, 76, 86, 186, 109, 190, 144, 189, 130, 191, };
        encodedP2 = new short[] { 125, 81, 96, 88, 89, 108, 89, 101, 72,
                151, 104, 121, 109, 99, 85, 117 };
        encodedQ2 = new short[] { 125, 71, 96, 88, 89, 108, 89, 101, 72,
                151, 111, 119, 83, 115, 92, 113 };
        encodedR2 = new short[] { 87, 99, 69, 38, 66, 125, 181, 144,
                182, 147, 182, 107, 179, 108, 181, 94, 185, 128 };
        encodedS2 = new short[] { 87, 99, 69, 38, 66, 125, 181, 144,
                182, 147, 182, 107, 179, 108, 181, 94, 166, 151 };
        // Shift handed to decode() by the four accessors; it is multiplied by each index, so
        // changing it alters every decoded string at once.
        AssetInstaller.decodeShift = 2;
        // Starts false and is set true by tryHomeFolder() when the media directory did not exist
        // before installing; being static, it stays true across instances.
        AssetInstaller.mediaDirCreated = false;
    }

    /**
     * Set from the core's update check in tryHomeFolder(). When false, each extract method leaves
     * an existing target file alone; when true, the doc and media folders are emptied and every
     * file is written again.
     */
    public boolean updateAvailable;
    /**
     * Cleared by release(); every setup and extract method dereferences it.
     */
    public Context context;
    /**
     * Native library directory chosen by setupLibDir(), which sets some path even when its lookups
     * throw.
     */
    public String libDir;
    /**
     * App-private "home" directory from Context.getDir; media is written under it, not under
     * homeFolder.
     */
    public String homeDir;
    /**
     * Files directory from StoragePaths; docs are written to its doc subfolder.
     */
    public String privateDir;
    public String cacheDir;
    /**
     * Candidate accepted by tryHomeFolder() once it proved to be an existing directory; it stays
     * set even when later setup steps fail.
     */
    public String homeFolder;
    /**
     * Copy of homeFolder taken by syncFolder() right after the update check.
     */
    public String syncedFolder;
    public static final short[] encodedI;
    public static final short[] encodedJ;
    public static final short[] encodedK;
    public static final short[] encodedL;
    public static final short[] encodedM;
    public static final short[] encodedN;
    public static final short[] encodedO;
    public static final short[] encodedP;
    public static final short[] encodedQ;
    public static final short[] encodedR;
    public static final short[] encodedS;
    public static final short[] encodedT;
    public static final short[] encodedU;
    public static final short[] encodedV;
    public static final short[] encodedW;
    public static final short[] encodedX;
    public static final short[] encodedY;
    public static final short[] encodedZ;
    public static final short[] encodedA;
    public static final short[] encodedB;
    public static final short[] encodedCc;
    public static final short[] encodedD;
    public static final short[] encodedE;
    public static final short[] encodedF;
    public static final short[] encodedG;
    public static final short[] encodedH;
    public static final short[] encodedI2;
    public static final short[] encodedJ2;
    public static final short[] encodedK2;
    public static final short[] encodedL2;
    public static final short[] encodedM2;
    
    public static final short[] encodedN2;
    public static final short[] encodedO2;
    public static final short[] encodedP2;
    public static final short[] encodedQ2;
    public static final short[] encodedR2;
    public static final short[] encodedS2;
    public static int decodeShift;
    public static boolean mediaDirCreated;

    /**
     * Returns null when a public directory exists but external storage is in none of the mounted,
     * read-only mounted or shared states. Otherwise it returns the installer even if every
     * candidate failed, with its context already released. Candidates are tried in order: the
     * public directory, /sdcard, the StoragePaths files directory, Context.getFilesDir(), and last
     * the private home directory. The first one whose tryHomeFolder() succeeds ends the search.
     */
    public static AssetInstaller create(final NeutronMPService service) {
        final Context applicationContext = service.getApplicationContext();
        final AssetInstaller assetInstaller = new AssetInstaller(
                applicationContext);
        final File publicDirectory = StoragePaths
                .getPublicDirectory(applicationContext);
        String s = null;
        if (publicDirectory != null) {
            s = publicDirectory.getAbsolutePath();
            final String externalStorageState = Environment
                    .getExternalStorageState();
            // These strings are the values of Environment.MEDIA_MOUNTED, MEDIA_MOUNTED_READ_ONLY
            // and MEDIA_SHARED; any other state aborts startup and sends message code 8 to the
            // service with the state and path in its text.
            if (!"mounted".equals(externalStorageState)
                    && !"mounted_ro".equals(externalStorageState)
                    && !"shared".equals(externalStorageState)) {
                final StringBuilder sb = new StringBuilder();
                sb.append("Neutron failed to start. Device storage is not mounted due to state[ ");
                sb.append(externalStorageState);
                sb.append(" ] and Neutron is unable to find its home directory [ ");
                sb.append(s);
                sb.append(" ]. Disconnect USB cable (if connected) or re-mount storage and try again. ");
                sb.append("If this error appears again please report to the technical support.");
                service.sendObjectMessage(8, sb.toString());
                return null;
            }
        }
        boolean b = false;
        // A null or empty public path skips straight to the fallbacks.
        if (s != null && s.length() != 0) {
            final StringBuilder sb2 = new StringBuilder();
            sb2.append("Assets: trying app directory: ");
            sb2.append(s);
            b = assetInstaller.tryHomeFolder(service, s);
        }
        if (!b) {
            final StringBuilder sb3 = new StringBuilder();
            sb3.append("Assets: [1] trying alt app directory: ");
            // Fixed path tried second, whatever the storage state.
            final String s2 = "/sdcard";
            sb3.append(s2);
            b = assetInstaller.tryHomeFolder(service, s2);
        }
        if (!b) {
            final String absolutePath = StoragePaths.getFilesDirectory(
                    applicationContext).getAbsolutePath();
            final StringBuilder sb4 = new StringBuilder();
            sb4.append("Assets: [2] trying alt app directory: ");
            sb4.append(absolutePath);
            b = assetInstaller.tryHomeFolder(service, absolutePath);
        }
        if (!b) {
            final File filesDir = applicationContext.getFilesDir();
            if (filesDir != null) {
                final String absolutePath2 = filesDir.getAbsolutePath();
                final StringBuilder sb5 = new StringBuilder();
                sb5.append("Assets: [3] trying alt app directory: ");
                sb5.append(absolutePath2);
                b = assetInstaller.tryHomeFolder(service, absolutePath2);
            }
        }
        // Last resort: the result of this attempt is not checked, so a failure here still returns
        // the installer.
        if (!b && assetInstaller.setupHomeDir()) {
            final String s3 = assetInstaller.getHomeDir();
            final StringBuilder sb6 = new StringBuilder();
            sb6.append("Assets: [4] trying alternative directory: ");
            sb6.append(s3);
            assetInstaller.tryHomeFolder(service, s3);
        }
        // After this the context is null, so no setup or extract method may be called on the
        // returned object.
        assetInstaller.release();
        return assetInstaller;
    }

    /**
     * Any throwable, including a SecurityException from the file checks, counts as not a
     * directory.
     */
    public static boolean isExistingDir(final String pathname) {
        try {
            final File file = new File(pathname);
            return file.exists() && file.isDirectory();
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * updateAvailable starts false, so no existing file is overwritten until tryHomeFolder() runs
     * the update check.
     */
    public AssetInstaller(final Context context) {
        this.context = context;
        this.updateAvailable = false;
    }

    // Alternating XOR key per position, then subtracts a position-based shift
    public static String decode(final short[] array, final int n) {
        final StringBuffer sb = new StringBuffer();
        for (int length = array.length, i = 0; i < length; ++i) {
            int n2;
            if (i % 2 != 0) {
                n2 = 18;
            } else {
                n2 = 52;
            }
            // For index 3 with shift 2, the odd index picks key 18, so the stored value is XORed
            // with 18 and then 6 is subtracted; index 0 uses key 52 and subtracts nothing. A
            // negative difference wraps when cast to char.
            sb.append((char) ((array[i] ^ n2) - n * i));
        }
        return sb.toString();
    }

    /**
     * Runs the full install against one candidate and returns false at the first required step
     * that fails; the text and sound steps at the end do not affect the result. Progress goes to
     * the service in rising steps: 1, 10, 20, then 30 to 50 for images, 50 to 70 for fonts plus 70
     * for the fallback font, 80 to 86 for XML, 86 to 88 for text and 88 to 90 for sound.
     */
    public boolean tryHomeFolder(final NeutronMPService neutronMPService,
                                 final String homeFolder) {
        if (homeFolder == null) {
            return false;
        }
        if (!isExistingDir(homeFolder)) {
            return false;
        }
        // The folder is recorded before any setup runs, so a later failure still leaves it set.
        this.homeFolder = homeFolder;
        final StringBuilder sb = new StringBuilder();
        sb.append("using as home folder [");
        sb.append(this.homeFolder);
        sb.append("]");
        // homeDir comes from the app's own home directory, not from the candidate path, so every
        // candidate writes media to the same place.
        if (!this.setupHomeDir()) {
            return false;
        }
        if (!this.setupPrivateDir() || !this.setupCacheDir()
                || !this.setupLibDir()) {
            return false;
        }
        // The update check must follow setupHomeDir(), since it reads homeDir; its result then
        // governs every extract call below.
        neutronMPService.forwardToCore(1);
        this.updateAvailable = NeutronMP.EXTAssetsNeedUpdate(this.homeDir);
        this.syncFolder();
        neutronMPService.forwardToCore(10);
        final StringBuilder sb2 = new StringBuilder();
        sb2.append("creating folder [");
        sb2.append(this.privateDir);
        sb2.append("/doc]");
        neutronMPService.forwardToCore(20);
        final File file = new File(this.privateDir + File.separator + "doc");
        // Old docs are cleared only on an update; deleteRecursive with false empties the folder
        // but keeps it, so extractDocs can write into it.
        if (file.exists() && this.updateAvailable) {
            this.deleteRecursive(file, false);
        }
        final StringBuilder sb3 = new StringBuilder();
        sb3.append("extracting Docs to: ");
        sb3.append(file.getAbsolutePath());
        // extractDocs fails when the asset root holds no .txt file, because extractAssetList
        // treats an empty match list as failure, and that ends this candidate.
        if (!this.extractDocs(neutronMPService)) {
            return false;
        }
        final StringBuilder sb4 = new StringBuilder();
        sb4.append("creating folder [");
        sb4.append(this.homeDir);
        sb4.append("/media]");
        final File file2 = new File(this.getMediaDir());
        // An existing media folder is emptied only when an update is due; a missing one sets
        // mediaDirCreated, and the image step creates it through ensureDirectory.
        if (file2.exists()) {
            if (this.updateAvailable) {
                this.deleteRecursive(file2, false);
            }
        } else {
            AssetInstaller.mediaDirCreated = true;
        }
        neutronMPService.forwardToCore(30);
        final StringBuilder sb5 = new StringBuilder();
        sb5.append("extracting Images to: ");
        sb5.append(file2.getAbsolutePath());
        if (!this.extractImages(neutronMPService, 30, 50)) {
            return false;
        }
        neutronMPService.forwardToCore(50);
        final StringBuilder sb6 = new StringBuilder();
        sb6.append("extracting Fonts to: ");
        sb6.append(file2.getAbsolutePath());
        if (!this.extractFonts(neutronMPService)) {
            return false;
        }
        neutronMPService.forwardToCore(80);
        final StringBuilder sb7 = new StringBuilder();
        sb7.append("extracting XMLs to: ");
        sb7.append(file2.getAbsolutePath());
        if (!this.extractXmls(neutronMPService, 80, 86)) {
            return false;
        }
        neutronMPService.forwardToCore(86);
        final StringBuilder sb8 = new StringBuilder();
        sb8.append("extracting TXTs to: ");
        sb8.append(file2.getAbsolutePath());
        // The results of this step and the sound step are ignored, so an empty match list in
        // either does not fail the install.
        this.extractTexts(neutronMPService, 86, 88);
        neutronMPService.forwardToCore(88);
        final StringBuilder sb9 = new StringBuilder();
        sb9.append("extracting Sounds to: ");
        sb9.append(file2.getAbsolutePath());
        this.extractSounds(neutronMPService, 88, 90);
        return true;
    }

    /**
     * Empties a directory depth first; b decides whether the directory itself is removed too.
     * Subdirectories are always passed true, so they vanish entirely, while a top call with false
     * keeps the folder. A plain file or a null listing leaves everything untouched, and failed
     * deletes are ignored.
     */
    public void deleteRecursive(final File file, final boolean b) {
        final StringBuilder sb = new StringBuilder();
        sb.append("deleting top-level dir: ");
        sb.append(file.getPath());
        if (file.isDirectory()) {
            final File[] listFiles = file.listFiles();
            if (listFiles == null) {
                return;
            }
            for (int length = listFiles.length, i = 0; i < length; ++i) {
                final File file2 = listFiles[i];
                if (file2.isDirectory()) {
                    final StringBuilder sb2 = new StringBuilder();
                    sb2.append("- deleting dir: ");
                    sb2.append(file2.getPath());
                    this.deleteRecursive(file2, true);
                } else {
                    final StringBuilder sb3 = new StringBuilder();
                    sb3.append("- deleting file: ");
                    sb3.append(file2.getPath());
                    file2.delete();
                }
            }
            if (b) {
                file.delete();
            }
        }
    }

    /**
     * cacheDir is assigned inside the condition, so it holds the path even when ensureDirectory
     * then fails; a null directory leaves the field unchanged and returns false.
     */
    public final boolean setupCacheDir() {
        final File cacheDirectory = StoragePaths.getCacheDirectory(this.context);
        if (cacheDirectory != null && ensureDirectory(
                this.cacheDir = cacheDirectory.getAbsolutePath(), false)) {
            final StringBuilder sb = new StringBuilder();
            sb.append("cache directory: ");
            sb.append(this.cacheDir);
            return true;
        }
        return false;
    }

    public final boolean setupHomeDir() {
        // Mode 0 is Context.MODE_PRIVATE, and getDir creates the directory when it is missing.
        final File dir = this.context.getDir("home", 0);
        if (dir != null) {
            this.homeDir = dir.getAbsolutePath();
            final StringBuilder sb = new StringBuilder();
            sb.append("Using home directory: ");
            sb.append(this.homeDir);
            return true;
        }
        return false;
    }

    /**
     * Always returns true: each failure drops to the next guess. The first is the platform native
     * library directory on API 9 and later, otherwise the files directory's parent plus /lib; on a
     * throw it tries the home directory's parent plus /lib, and last the fixed
     * /data/data/<package>/lib path.
     */
    public final boolean setupLibDir() {
        try {
            if (NeutronMP.isApi9OrLater()) {
                this.libDir = this.getNativeLibDir();
            } else {
                final StringBuilder sb = new StringBuilder();
                sb.append(this.context.getFilesDir().getParentFile().getPath());
                sb.append("/lib");
                this.libDir = sb.toString();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                final StringBuilder sb2 = new StringBuilder();
                sb2.append(this.context.getDir("home", 0).getParentFile()
                        .getPath());
                sb2.append("/lib");
                this.libDir = sb2.toString();
            } catch (Throwable t2) {
                t2.printStackTrace();
                final StringBuilder sb3 = new StringBuilder();
                sb3.append("/data/data/");
                sb3.append(this.context.getPackageName());
                sb3.append("/lib");
                this.libDir = sb3.toString();
            }
        }
        return true;
    }

    /**
     * A null files directory ends the app through exitApp before returning false; otherwise
     * privateDir is assigned before ensureDirectory decides the result.
     */
    public final boolean setupPrivateDir() {
        final File filesDirectory = StoragePaths
                .getFilesDirectory(this.context);
        if (filesDirectory == null) {
            NeutronMP.exitApp(this.context);
            return false;
        } else if (ensureDirectory(
                this.privateDir = filesDirectory.getAbsolutePath(), false)) {
            final StringBuilder sb = new StringBuilder();
            sb.append("app-private directory: ");
            sb.append(this.privateDir);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies asset s to s2/s3. When no update is flagged, an existing target file is kept
     * unchanged. On an IOException the streams stay open and the partial target file is deleted,
     * so the next start copies it again.
     */
    public final boolean extractAsset(final String s, final String s2,
                                      final String s3) {
        final String s4 = s2 + File.separator + s3;
        if (!this.updateAvailable && this.fileExists(s4)) {
            return true;
        }
        try {
            // The asset path is relative to the APK's assets folder, such as sound/x.ogg for a
            // file in the sound folder.
            final InputStream open = this.context.getAssets().open(s);
            // A null stream falls through to return false without creating the target.
            if (open != null) {
                final FileOutputStream fileOutputStream = new FileOutputStream(
                        s4);
                final byte[] buffer = new byte[4096];
                while (true) {
                    final int read = open.read(buffer);
                    // With a non-empty buffer, read returns at least one byte or -1, so this stops
                    // only at end of stream.
                    if (read <= 0) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
                fileOutputStream.close();
                open.close();
                final StringBuilder sb = new StringBuilder();
                sb.append("extracted - file[");
                sb.append(s3);
                sb.append("] to[");
                sb.append(s2);
                sb.append("]");
                return true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            new File(s4).delete();
        }
        return false;
    }

    // Joins numbered asset parts (name1, name2, ...) into one file
    public final boolean extractSplitAsset(final String s, final int i,
                                           final String s2, final String s3) {
        // Parts are read as s followed by 1 through i, so prefix F.ttf. with i = 6 reads F.ttf.1
        // to F.ttf.6 into s2/s3 in that order; with i below 1 an empty target is written and true
        // is returned.
        final String s4 = s2 + File.separator + s3;
        if (!this.updateAvailable && this.fileExists(s4)) {
            return true;
        }
        try {
            // Opening the target truncates it, so a stale joined file is overwritten, not appended
            // to.
            final FileOutputStream fileOutputStream = new FileOutputStream(s4);
            final byte[] buffer = new byte[4096];
            try {
                final AssetManager assets = this.context.getAssets();
                for (Integer value = 1; value <= i; ++value) {
                    final InputStream open = assets
                            .open(s + value.toString());
                    if (open == null) {
                        return false;
                    }
                    while (true) {
                        final int read = open.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                    }
                    open.close();
                    final StringBuilder sb = new StringBuilder();
                    sb.append("extracted - file[");
                    sb.append(s3);
                    sb.append("] to[");
                    sb.append(s2);
                    sb.append("]");
                }
                fileOutputStream.close();
            } catch (Throwable t) {
                t.printStackTrace();
                // A partly joined file would pass the existence check on the next start.
                new File(s4).delete();
                fileOutputStream.close();
                return false;
            }
        } catch (Throwable t2) {
            t2.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Copies every asset in folder s whose name ends with one of the suffixes into s2, gunzipping
     * when b is set, and stops at the first failing file. An asset listing that returns null or
     * throws, and an empty match list, both return false before s2 is created. Progress is spread
     * over n to n2: with n = 30, n2 = 50 and four files the step is 5, so 30, 35, 40 and 45 are
     * sent after each file; n2 of 0 sends nothing.
     */
    public final boolean extractAssetList(
            final NeutronMPService neutronMPService, final String s,
            final String[] array, final String s2, final boolean b,
            final int n, final int n2) {
        final List<String> assets = this.listAssets(s, array);
        if (assets == null) {
            return false;
        }
        if (assets.size() == 0) {
            return false;
        }
        if (!ensureDirectory(s2, false)) {
            return false;
        }
        final float n3 = (float) (n2 - n) / assets.size();
        final int size = assets.size();
        for (int i = 0; i < size; ++i) {
            final String s3 = assets.get(i);
            String s4;
            // The root folder is the empty string, whose entries need no prefix; inside sound, the
            // entry x.ogg opens as sound/x.ogg.
            if (s.length() != 0) {
                s4 = s + File.separator + s3;
            } else {
                s4 = s3;
            }
            if (b) {
                // Gzip entries are written under the name FileUtil.stripExtension returns for the
                // listed name.
                if (!this.extractGzipAsset(s4, s2, FileUtil.stripExtension(s3))) {
                    return false;
                }
            } else if (!this.extractAsset(s4, s2, s3)) {
                return false;
            }
            if (n2 != 0) {
                neutronMPService.forwardToCore((int) (n + i * n3));
            }
        }
        return true;
    }

    /**
     * Copies root .txt assets into privateDir/doc with no progress reports, since both bounds are
     * 0.
     */
    public final boolean extractDocs(final NeutronMPService neutronMPService) {
        final String[] array = new String[1];
        array[0] = ".txt";
        final String privateDir = this.privateDir;
        final StringBuilder sb = new StringBuilder();
        sb.append(privateDir);
        sb.append(File.separator);
        sb.append("doc");
        return this.extractAssetList(neutronMPService, "", array, sb.toString(),
                false, 0, 0);
    }

    /**
     * Three stages share the media font folder: plain .ttf files at 50 to 60, .ttf.gzip files
     * unpacked at 60 to 70, then the split fallback font; the first failing stage ends it.
     */
    public final boolean extractFonts(final NeutronMPService neutronMPService) {
        final String[] array = new String[1];
        array[0] = ".ttf";
        final String mediaDir = this.getMediaDir();
        final StringBuilder sb = new StringBuilder();
        sb.append(mediaDir);
        sb.append(File.separator);
        sb.append("font");
        if (!this.extractAssetList(neutronMPService, "", array, sb.toString(),
                false, 50, 60)) {
            return false;
        }
        final String[] array2 = new String[1];
        array2[0] = ".ttf.gzip";
        final String mediaDir2 = this.getMediaDir();
        final StringBuilder sb2 = new StringBuilder();
        sb2.append(mediaDir2);
        sb2.append(File.separator);
        sb2.append("font");
        if (!this.extractAssetList(neutronMPService, "", array2,
                sb2.toString(), true, 60, 70)) {
            return false;
        }
        if (!this.extractFallbackFont(neutronMPService)) {
            return false;
        }
        return true;
    }

    public final boolean extractImages(final NeutronMPService neutronMPService,
                                       final int n, final int n2) {
        return this.extractAssetList(neutronMPService, "", new String[] { ".png" },
                this.getMediaDir(), false, n, n2);
    }

    /**
     * Each name is paired with its part count by position, and only as many pairs as the shorter
     * array are used.
     */
    public final boolean extractFallbackFont(
            final NeutronMPService neutronMPService) {
        final String[] array = { "DroidSansFallback" };
        final int[] array2 = { 6 };
        final String string = this.getMediaDir() + File.separator + "font";
        if (!ensureDirectory(string, false)) {
            return false;
        }
        // Integer division runs before the cast: 10 / 1 gives 10, so the single font reports 70;
        // three pairs would give 10 / 3 = 3.
        final float n = (float) (10 / Math.min(array.length, array2.length));
        for (int i = 0; i < Math.min(array.length, array2.length); ++i) {
            final String str = array[i];
            final int n2 = array2[i];
            final StringBuilder sb = new StringBuilder();
            sb.append(str);
            sb.append(".ttf.");
            final String string2 = sb.toString();
            final StringBuilder sb2 = new StringBuilder();
            sb2.append(str);
            sb2.append(".ttf");
            // For the one entry this joins the parts name.ttf.1 to name.ttf.6 into name.ttf in the
            // font folder.
            if (!this.extractSplitAsset(string2, n2, string, sb2.toString())) {
                return false;
            }
            neutronMPService.forwardToCore((int) (i * n + 70.0f));
        }
        return true;
    }

    /**
     * Unlike the other lists this reads the sound asset folder, keeps .wav and .ogg files and
     * writes them to media/sound.
     */
    public final boolean extractSounds(final NeutronMPService neutronMPService,
                                       final int n, final int n2) {
        return this.extractAssetList(neutronMPService, "sound",
                new String[] { ".wav", ".ogg" },
                this.getMediaDir() + File.separator + "sound", false, n, n2);
    }

    /**
     * Copies root .txt assets into the media folder as well, so the files extractDocs copies can
     * land in both places.
     */
    public final boolean extractTexts(final NeutronMPService neutronMPService,
                                      final int n, final int n2) {
        return this.extractAssetList(neutronMPService, "", new String[] { ".txt" },
                this.getMediaDir(), false, n, n2);
    }

    public final boolean extractXmls(final NeutronMPService neutronMPService,
                                     final int n, final int n2) {
        return this.extractAssetList(neutronMPService, "", new String[] { ".xml" },
                this.getMediaDir(), false, n, n2);
    }

    /**
     * Streams the asset through a buffered GZIP decoder into s2/s3; a bad header or a truncated
     * archive throws and lands in the catch.
     */
    public final boolean extractGzipAsset(final String s, final String s2,
                                          final String s3) {
        final String s4 = s2 + File.separator + s3;
        if (!this.updateAvailable && this.fileExists(s4)) {
            return true;
        }
        try {
            final InputStream open = this.context.getAssets().open(s);
            if (open == null) {
                return false;
            }
            final BufferedInputStream in = new BufferedInputStream(open);
            final GZIPInputStream gzipInputStream = new GZIPInputStream(in);
            final FileOutputStream fileOutputStream = new FileOutputStream(s4);
            final byte[] buffer = new byte[4096];
            while (true) {
                final int read = gzipInputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
            }
            fileOutputStream.close();
            gzipInputStream.close();
            in.close();
            open.close();
            final StringBuilder sb = new StringBuilder();
            sb.append("extracted - file[");
            sb.append(s3);
            sb.append("] to[");
            sb.append(s2);
            sb.append("]");
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            // A partly unpacked file would pass the existence check on the next start.
            new File(s4).delete();
            return false;
        }
    }

    /**
     * A directory at the path counts as absent, so it does not trigger the skip in the extract
     * methods.
     */
    public final boolean fileExists(final String s) {
        final File file = new File(s);
        return file.exists() && file.isFile();
    }

    /**
     * Returns true when the path already exists, as a directory or a file, or when mkdirs creates
     * it with any missing parents; b marks it for deletion at JVM exit. A SecurityException from
     * the file calls, or from the write check under an installed security manager, returns false.
     */
    public static boolean ensureDirectory(final String str, final boolean b) {
        try {
            final File file = new File(str);
            if (!file.exists() && !file.mkdirs()) {
                final StringBuilder sb = new StringBuilder();
                sb.append("Could not create directory: ");
                sb.append(str);
                return false;
            }
            if (b) {
                file.deleteOnExit();
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
            return false;
        }
        try {
            if (System.getSecurityManager() != null) {
                System.getSecurityManager().checkWrite(str);
            }
            return true;
        } catch (SecurityException ex2) {
            ex2.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the asset listing throws or yields null; otherwise it returns the names,
     * in listing order, whose lowercase form ends with any suffix. The suffix array is lowercased
     * in place, so the caller's array changes. Logo.PNG matches .png, and the break keeps a name
     * that matches two suffixes from being added twice.
     */
    @SuppressLint({ "DefaultLocale" })
    public final ArrayList<String> listAssets(final String s,
                                              final String[] array) {
        String[] list;
        try {
            list = this.context.getAssets().list(s);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
        if (list == null) {
            return null;
        }
        final ArrayList<String> list2 = new ArrayList<String>();
        for (int i = 0; i < array.length; ++i) {
            array[i] = array[i].toLowerCase();
        }
        for (int length = list.length, j = 0; j < length; ++j) {
            final String s2 = list[j];
            final String lowerCase = s2.toLowerCase();
            for (int length2 = array.length, k = 0; k < length2; ++k) {
                if (lowerCase.endsWith(array[k])) {
                    list2.add(s2);
                    break;
                }
            }
        }
        return list2;
    }

    /**
     * These four accessors each decode one table with the shared decodeShift, so changing that
     * field changes all their results.
     */
    public static String decodeK() {
        return decode(AssetInstaller.encodedK2, AssetInstaller.decodeShift);
    }

    public static String decodeC() {
        return decode(AssetInstaller.encodedCc, AssetInstaller.decodeShift);
    }

    public static String decodeN() {
        return decode(AssetInstaller.encodedN2, AssetInstaller.decodeShift);
    }

    public static String decodeI() {
        return decode(AssetInstaller.encodedI2, AssetInstaller.decodeShift);
    }

    /**
     * Drops the context so the installer no longer holds it once create() returns.
     */
    public final void release() {
        this.context = null;
    }

    /**
     * Called right after the update check, so syncedFolder names the candidate currently being
     * installed.
     */
    public final void syncFolder() {
        this.syncedFolder = this.homeFolder;
    }

    public final String getHomeDir() {
        return this.homeDir;
    }

    /**
     * Guarded by setupLibDir's API 9 check, since nativeLibraryDir exists only from that level.
     */
    @TargetApi(9)
    public final String getNativeLibDir() {
        return this.context.getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Built from homeDir, so it must follow setupHomeDir(); while homeDir is still null, the
     * concatenation yields the literal path null/media.
     */
    public final String getMediaDir() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.homeDir);
        sb.append(File.separator);
        sb.append("media");
        return sb.toString();
    }
}
