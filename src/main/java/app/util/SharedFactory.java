/*
 * Bundles many small, mostly stateless callbacks into one class. The int kind, fixed at
 * construction, picks the branch taken in getFlagValue and getCipherOrMac, and the static
 * initializer builds five shared instances with kinds 0 to 4. The static helpers find native
 * libraries inside the app's APKs: getApkPaths lists the base and split APKs, findNativeLibrary
 * opens each one and probes lib/<abi>/<name> entries, and listNativeLibraryNames collects the ABI
 * directories that hold a given library. configureAndStartCodec builds, configures and starts a
 * MediaCodec and wraps it in a SyncCodecAdapter. Most remaining interface methods do nothing or
 * return fixed values.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;
import android.util.Base64;
import android.view.Surface;

import com.getkeepsafe.relinker.ApkLibraryInstaller.ZipFileInZipEntry;
import com.google.common.base.Preconditions;
import com.google.firebase.perf.config.RemoteConfigManager;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

import adapter.SyncCodecAdapter;
import audio.ChunkIterator;
import audio.LoudnessController;
import browser.DisplayMode;
import config.CodecConfiguration;
import crypto.EngineFactory;
import inject.InstanceProvider;
import logging.Logger;
import mediacodec.CodecAdapter;
import mediacodec.CodecAdapterFactory;
import mediacodec.CodecInfo;
import menu.MenuCallback;
import menu.MenuModel;
import stream.StreamSource;
import support.ObjectFactory;
import time.Clock;

public final class SharedFactory
    implements ValueSupplier,
        MethodChannel.MethodCallHandler,
        InstanceProvider,
        DisplayMode,
        EngineFactory,
        io.sentry.clientreport.IClientReportRecorder,
        Clock,
        MenuCallback,
        ChunkIterator,
        ObjectFactory,
        CodecAdapterFactory,
        StreamSource {
    public static SharedFactory current;
    public static final SharedFactory flagProvider;
    public static final SharedFactory attributionFlag;
    public static final SharedFactory attributionUriFlag;
    public static final SharedFactory adIdCacheFlag;
    public static final SharedFactory booleanFlag;
    /**
     * Selects the branch in getFlagValue and getCipherOrMac; being final, an instance's behaviour
     * never changes after construction.
     */
    public final int kind;

    static {
        // The shared instances use kinds 0 to 4 only, so none of them reaches the kind-18 Cipher
        // branch of getCipherOrMac.
        flagProvider = new SharedFactory(0);
        attributionFlag = new SharedFactory(1);
        attributionUriFlag = new SharedFactory(2);
        adIdCacheFlag = new SharedFactory(3);
        booleanFlag = new SharedFactory(4);
    }

    public SharedFactory(int kind) {
        this.kind = kind;
    }

    /**
     * The owner argument is accepted but not stored; only kind is kept.
     */
    public SharedFactory(Object owner, int kind) {
        this.kind = kind;
    }

    @Override
    public Object getFlagValue() {
        // Each case reads one measurement flag and returns it boxed as Object, so callers must
        // cast to the type of that branch: Integer for kind 0, Boolean for kinds 1, 2 and the
        // default, Long for kind 3.
        switch (kind) {
            case 0:
                {
                    List flags = FlagRegistry.flags;
                    com.google.android.gms.internal.measurement.LongFlagGroup.supplier.get();
                    // The flag is read as a Long and narrowed to int, so a stored value above
                    // Integer.MAX_VALUE would wrap rather than fail.
                    return (int) ((Long) com.google.android.gms.internal.measurement.LongFlagFactory.instance.create(1000L,
                            "measurement.upload.max_events_per_bundle", 70).get()).longValue();
                }
            case 1:
                {
                    List flags = FlagRegistry.flags;
                    com.google.android.gms.internal.measurement.BooleanFlagGroup.supplier.get();
                    return (Boolean) com.google.android.gms.internal.measurement.BooleanFlagFactory.instance.create(8,
                            "measurement.rb.attribution.uuid_generation", true).get();
                }
            case 2:
                {
                    List flags = FlagRegistry.flags;
                    com.google.android.gms.internal.measurement.BooleanFlagGroup.supplier.get();
                    return (Boolean) com.google.android.gms.internal.measurement.BooleanFlagFactory.instance.create(2,
                            "measurement.rb.attribution.service.trigger_uris_high_priority", true).get();
                }
            case 3:
                {
                    List flags = FlagRegistry.flags;
                    com.google.android.gms.internal.measurement.LongFlagGroup.supplier.get();
                    return (Long) com.google.android.gms.internal.measurement.LongFlagFactory.instance.create(10000L,
                            "measurement.ad_id_cache_time", 0).get();
                }
            // Every kind other than 0 to 3, including kind 4 used by booleanFlag, lands here and
            // reads a Boolean without passing a flag name.
            default:
                {
                    com.google.android.gms.internal.measurement.FlagsImpl flagsHolder = (com.google.android.gms.internal.measurement.FlagsImpl) com.google.android.gms.internal.measurement.FlagsHolder.instance.value.value;
                    boolean booleanValue = (Boolean) com.google.android.gms.internal.measurement.BooleanFlagHolder.flag.get();
                    return new Boolean(booleanValue);
                }
        }
    }

    /**
     * A null argument is ignored and an IOException from close is swallowed; a RuntimeException
     * thrown by close still reaches the caller.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
                // ignore
            }
        }
    }

    /**
     * Only the codec name is taken from the configuration; the trace section is labelled with that
     * name so each codec's creation is distinguishable in a system trace.
     */
    public static MediaCodec createCodec(final CodecConfiguration configuration) throws IOException {
        var codecInfo = ((CodecInfo) configuration.codecInfo);
        String mediaCodecName = codecInfo.name;

        Trace.beginSection("createCodec:" + mediaCodecName);
        MediaCodec mediaCodec = MediaCodec.createByCodecName(mediaCodecName);
        Trace.endSection();
        return mediaCodec;
    }

    public static ZipFileInZipEntry findNativeLibrary(
            final Context context, final String[] abis, final String libraryName, final Logger logger) {
        // APKs are tried in getApkPaths order, base APK first, so a match in the base APK wins
        // over one in a split.
        for (String sourceDir : getApkPaths(context)) {
            ZipFile zip = null;

            // up to five attempts to open the APK
            for (int attempt = 0; attempt < 5; attempt++) {
                try {
                    // On success the loop breaks with zip set; if all five attempts fail, zip
                    // stays null and this APK is skipped.
                    zip = new ZipFile(new File(sourceDir), ZipFile.OPEN_READ);

                    break;
                } catch (IOException e) {
                    // try again
                }
            }

            if (zip != null) {
                for (int pass = 0; pass < 5; pass++) {
                    for (String abi : abis) {
                        // abis is walked in the given order, so the first ABI in the array whose
                        // lib/<abi>/<libraryName> entry exists is the one returned.
                        final String entryPath = "lib" + File.separatorChar + abi + File.separatorChar + libraryName;
                        logger.debug(
                                "Looking for %s in APK %s...",
                                new Object[]{entryPath, sourceDir});

                        final ZipEntry entry = zip.getEntry(entryPath);
                        if (entry != null) {
                            // The ZipFile stays open and is handed to the result with the entry,
                            // so the receiver of the result owns closing it; only APKs without a
                            // match are closed below.
                            final ZipFileInZipEntry result = new ZipFileInZipEntry(14);
                            result.zipFile = zip;
                            result.zipEntry = entry;
                            return result;
                        }
                    }
                }

                try {
                    zip.close();
                } catch (IOException ignore) {
                }
            }
        }

        // Null means no APK held the library under any of the given ABIs, or no APK could be
        // opened.
        return null;
    }

    public static String[] listNativeLibraryNames(final Context context, final String libraryName) {
        final char separator = File.separatorChar;

        // group(1) captures exactly one directory level because the character class excludes the
        // separator: for libfoo.so, lib/arm64-v8a/libfoo.so yields arm64-v8a while
        // lib/a/b/libfoo.so does not match. libraryName is inserted unquoted, so regex
        // metacharacters in it such as '.' keep their regex meaning.
        final Pattern libraryPattern = Pattern.compile("lib" + File.separatorChar + "([^\\" + separator + "]*)" + File.separatorChar + libraryName);

        // A set, so an ABI present in several APKs is reported once; the order of the returned
        // array is not defined.
        HashSet<String> names = new HashSet<String>();

        for (String sourceDir : getApkPaths(context)) {
            ZipFile zip;

            try {
                zip = new ZipFile(new File(sourceDir), ZipFile.OPEN_READ);
            } catch (IOException e) {
                // Unlike findNativeLibrary, an APK that fails to open is skipped after one
                // attempt.
                continue;
            }

            Enumeration<? extends ZipEntry> entries = zip.entries();

            while (entries.hasMoreElements()) {
                Matcher matcher = libraryPattern.matcher((entries.nextElement()).getName());
                if (matcher.matches()) {
                    names.add(matcher.group(1));
                }
            }

            closeQuietly(zip);
        }

        return names.toArray(new String[names.size()]);
    }

    /**
     * With no splits the result holds only sourceDir; otherwise sourceDir comes first and the
     * splits follow, so two splits give an array of length 3.
     */
    public static String[] getApkPaths(final Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();

        if (applicationInfo.splitSourceDirs == null || applicationInfo.splitSourceDirs.length == 0) {
            return new String[]{applicationInfo.sourceDir};
        } else {
            String[] paths = new String[applicationInfo.splitSourceDirs.length + 1];
            paths[0] = applicationInfo.sourceDir;
            System.arraycopy(applicationInfo.splitSourceDirs, 0, paths, 1, applicationInfo.splitSourceDirs.length);
            return paths;
        }
    }

    @Override
    public void onStateChanged(final MenuModel menu, final boolean closing) {
        // NO-OP
    }

    @Override
    public Bundle createDisplayModeBundle() {
        // A fresh Bundle is built on every call, holding only id 0 under the display-mode key.
        Bundle bundle = new Bundle();
        bundle.putInt("androidx.browser.trusted.displaymode.KEY_ID", 0);
        return bundle;
    }

    @Override
    public Object getCipherOrMac(final String algorithm, final Provider provider)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Only kind 18 yields a Cipher; every other kind yields a Mac. A null provider uses the
        // default provider lookup, otherwise the lookup is pinned to the given provider.
        switch (this.kind) {
            case 18:
                return provider == null ? Cipher.getInstance(algorithm) : Cipher.getInstance(algorithm, provider);
            default:
                return provider == null ? Mac.getInstance(algorithm) : Mac.getInstance(algorithm, provider);
        }
    }

    @Override
    public void recordLostEvent(io.sentry.clientreport.DiscardReason reason, io.sentry.DataCategory category) {}

    @Override
    public long currentTime() {
        // Wall-clock milliseconds, so the value can jump when the device clock changes.
        return System.currentTimeMillis();
    }

    @Override
    public long peekLong() {
        throw new NoSuchElementException();
    }

    @Override
    public Object get() {
        // Fails through Preconditions.checkNotNull rather than handing out a null RemoteConfigManager.
        RemoteConfigManager instance = RemoteConfigManager.getInstance();
        Preconditions.checkNotNull(instance);
        return instance;
    }

    @Override
    public long nextLongValue() {
        throw new NoSuchElementException();
    }

    @Override
    public CodecAdapter configureAndStartCodec(final CodecConfiguration configuration) throws IOException {
        // Steps run create, configure, start in that order, since a MediaCodec must be configured
        // before it is started. If any step throws, the codec created so far is released before
        // the exception is rethrown, so a failed call leaves no codec behind; on success the
        // started codec passes to the returned SyncCodecAdapter along with the configuration's
        // loudnessController.
        MediaCodec mediaCodec = null;

        try {
            mediaCodec = createCodec(configuration);
            Trace.beginSection("configureCodec");
            Surface surface = (Surface) configuration.surface;
            CodecInfo codecInfo = (CodecInfo) configuration.codecInfo;
            // on API 35+: configure the codec without an output surface
            int flags = (surface == null && codecInfo.detachedSurfaceSupported && Build.VERSION.SDK_INT >= 35)
                    ? MediaCodec.CONFIGURE_FLAG_DETACHED_SURFACE : 0;
            mediaCodec.configure((MediaFormat) configuration.mediaFormat, surface, (MediaCrypto) configuration.crypto, flags);

            Trace.endSection();

            Trace.beginSection("startCodec");
            mediaCodec.start();
            Trace.endSection();

            return new SyncCodecAdapter(mediaCodec, (LoudnessController) configuration.loudnessController);
        } catch (IOException | RuntimeException e) {
            // mediaCodec is still null when createCodec itself threw, so nothing needs releasing
            // in that case.
            if (mediaCodec != null) {
                mediaCodec.release();
            }

            throw e;
        }
    }

    @Override
    public io.sentry.SentryEnvelope attachReportToEnvelope(final io.sentry.SentryEnvelope envelope) {
        return envelope;
    }

    @Override
    public void recordLostEvent(io.sentry.clientreport.DiscardReason reason, io.sentry.DataCategory category, long count) {}

    /**
     * Uses Java serialization, so the list and all its elements must be Serializable; a
     * NotSerializableException is an IOException and surfaces as a RuntimeException. Flag 0 is
     * Base64.DEFAULT, which inserts line breaks into long output.
     */
    public String serializeToBase64(List list) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(list);
            // Flushing pushes bytes buffered inside ObjectOutputStream into baos before
            // toByteArray reads it; skipping it could truncate the encoded data.
            oos.flush();

            byte[] bytes = baos.toByteArray();
            String encoded = Base64.encodeToString(bytes, 0);

            return encoded;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * next always reports false, so this iterator is permanently empty, and peekLong and
     * nextLongValue throw NoSuchElementException if they are called anyway.
     */
    @Override
    public boolean next() {
        return false;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // NO-OP
    }

    @Override
    public void recordLostEnvelopeItem(io.sentry.clientreport.DiscardReason reason, io.sentry.SentryEnvelopeItem item) {
        // NO-OP
    }

    @Override
    public void recordLostEnvelope(io.sentry.clientreport.DiscardReason reason, io.sentry.SentryEnvelope envelope) {
        // NO-OP
    }

    @Override
    public boolean isLoaded(final MenuModel menu) {
        return false;
    }
}
