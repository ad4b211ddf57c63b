package mods.flammpfeil.slashblade.registry.combo.motion;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jp.nyatla.nymmd.MmdException;
import jp.nyatla.nymmd.MmdVmdMotion_BasicClass;
import jp.nyatla.nymmd.types.MotionData;

import mods.flammpfeil.slashblade.SlashBlade;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

/**
 * Per-VMD {@link RootMotionTrack} loader and cache. Parses every motion bone
 * of a VMD once and exposes a per-bone reader via
 * {@link #getTrack(RootMotionSettings)} (or the raw
 * {@code (ResourceLocation, String)} variant).
 *
 * <p>Asset paths use the standard {@code ResourceLocation} format
 * ({@code namespace:path}) and resolve under {@code assets/<namespace>/<path>}.
 */
public class RootMotionManager {

    /**
     * The holder class creates the single instance lazily, through JVM class initialisation.
     */
    private static final class SingletonHolder {
        private static final RootMotionManager INSTANCE = new RootMotionManager();
    }

    public static RootMotionManager getInstance() {
        return RootMotionManager.SingletonHolder.INSTANCE;
    }

    /**
     * Optional override for VMD bytes: when set, {@link #openAssetStream}
     * consults it first. {@code null} (the default) restores normal
     * mod-file / classloader resolution.
     */
    @Nullable
    protected volatile Function<ResourceLocation, InputStream> overrideStreamOpener = null;

    /**
     * Default VMD used when the root motion settings give no motion location.
     */
    public static final ResourceLocation DEFAULT_PLAYER_MOTION = SlashBlade.prefix("model/pa/player_motion.vmd");

    /**
     * Per-VMD bone map, filled with all motion bones in a single VMD parse.
     */
    protected final Map<ResourceLocation, Map<String, RootMotionTrack>> vmdTrackCache =
            new ConcurrentHashMap<>();

    protected RootMotionManager() {}

    /**
     * Set the override stream opener and clear the track cache so subsequent
     * {@link #getTrack} calls re-resolve through it.
     */
    public void setOverrideStreamOpener(@Nullable Function<ResourceLocation, InputStream> opener) {
        // Clear the cache after switching sources so tracks loaded from the old source are not
        // reused.
        this.overrideStreamOpener = opener;
        reload();
    }

    /** Drop all cached tracks. */
    public void reload() {
        vmdTrackCache.clear();
    }

    /**
     * Resolve the {@link RootMotionTrack} for the given settings, or
     * {@link RootMotionTrack#EMPTY} if the VMD or the bone is not available.
     */
    public RootMotionTrack getTrack(RootMotionSettings settings) {
        // No motion location given → use the bundled default player VMD.
        ResourceLocation loc = settings.motionLoc() != null
                ? settings.motionLoc()
                : DEFAULT_PLAYER_MOTION;

        return getTrack(loc, settings.boneName());
    }

    /** Resolve the track for an explicit (vmdLoc, boneName) pair. */
    public RootMotionTrack getTrack(ResourceLocation vmdLoc, String boneName) {
        // Each VMD is parsed once per key until reload. Failed or missing files are cached as
        // empty maps, so they are not retried every tick.
        Map<String, RootMotionTrack> boneMap = vmdTrackCache.computeIfAbsent(vmdLoc, this::loadVmdTracks);

        // A bone missing from the VMD falls back to EMPTY, and the applier skips motion.
        return boneMap.getOrDefault(boneName, RootMotionTrack.EMPTY);
    }

    /** Open the VMD asset and parse every motion-bone track. */
    protected Map<String, RootMotionTrack> loadVmdTracks(ResourceLocation vmdLoc) {
        // Try-with-resources closes the stream on every path and tolerates a null resource.
        try (InputStream stream = openAssetStream(vmdLoc)) {
            if (stream == null) {
                SlashBlade.LOGGER.warn("Root motion VMD resource not found: {}", vmdLoc);
                return Collections.emptyMap();
            }

            MmdVmdMotion_BasicClass vmd = new MmdVmdMotion_BasicClass(stream);
            MotionData[] motionArray = vmd.refMotionDataArray();

            if (motionArray == null || motionArray.length == 0) {
                return Collections.emptyMap();
            }

            // Every bone track shares the whole file's max frame, not the bone's own last key.
            float maxFrame = vmd.getMaxFrame();

            // Entries without a bone name or without keyframes are dropped. For a duplicate bone
            // name, the later entry replaces the earlier one.
            return Arrays.stream(motionArray)
                    .filter(md -> md != null && md.szBoneName != null && md.ulNumKeyFrames > 0)
                    .collect(Collectors.toUnmodifiableMap(
                            md -> md.szBoneName,
                            md -> RootMotionTrack.fromMotionData(md, maxFrame),
                            (a, b) -> b));
        } catch (IOException | MmdException | RuntimeException e) {
            // Runtime failures from the parser are caught as well, so a malformed file yields an
            // empty map instead of breaking the tick.
            SlashBlade.LOGGER.warn("Failed to parse root motion VMD {}: {}", vmdLoc, e.getMessage(), e);

            return Collections.emptyMap();
        }
    }

    /**
     * Resolve a VMD {@link ResourceLocation} to an {@link InputStream}.
     *
     * <p>Resolution order:
     *
     * <ol>
     *   <li>Override stream opener (when set).</li>
     *   <li>The mod file whose id matches the location's namespace, then
     *       every loaded mod file, for {@code assets/<namespace>/<path>}.</li>
     *   <li>Classloader fallback.</li>
     * </ol>
     *
     * <p>Each returned stream is buffered.
     */
    @Nullable
    protected InputStream openAssetStream(ResourceLocation loc) throws IOException {
        // Read the volatile field once, so the null check and the call use the same opener.
        var opener = this.overrideStreamOpener;

        if (opener != null) {
            InputStream overridden = opener.apply(loc);

            // A null from the override falls through to normal resolution.
            if (overridden != null) return new BufferedInputStream(overridden);
        }

        String relPath = "assets/" + loc.getNamespace() + "/" + loc.getPath();

        ModList mods = ModList.get();

        // Without a mod list, fall straight to the classloader path.
        if (mods != null) {
            // Try the mod file whose id matches the resource namespace first.
            IModFileInfo directInfo = mods.getModFileById(loc.getNamespace());

            if (directInfo != null) {
                Path candidate = directInfo.getFile().findResource(relPath);

                // isRegularFile is false for missing paths and directories, so the search moves on
                // to the next source.
                if (Files.isRegularFile(candidate)) {
                    return new BufferedInputStream(Files.newInputStream(candidate));
                }
            }

            // Namespace-mismatch fallback: walk every loaded mod file.
            for (IModFileInfo fileInfo : mods.getModFiles()) {
                Path candidate = fileInfo.getFile().findResource(relPath);

                if (Files.isRegularFile(candidate)) {
                    return new BufferedInputStream(Files.newInputStream(candidate));
                }
            }
        }

        // Last resort. Returns null when nothing is found, which loadVmdTracks logs as not found.
        InputStream cpStream = SlashBlade.class.getClassLoader().getResourceAsStream(relPath);

        return cpStream != null ? new BufferedInputStream(cpStream) : null;
    }
}
