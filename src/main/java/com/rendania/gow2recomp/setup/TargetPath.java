package com.rendania.gow2recomp.setup;

import java.io.File;
import java.io.IOException;

/**
 * Safe resolution of an entry name into a destination file under a root
 * directory.
 *
 * <p>An entry named {@code ../../outside} or an absolute path must never
 * resolve to a file outside the destination. The lexical checks in
 * {@link SafeName} catch the cheap cases; the canonical-path check below is the
 * authoritative backstop (it also catches symlink tricks, because a symlinked
 * directory makes the canonical path diverge from the synthetic one).
 */
public final class TargetPath {
    private TargetPath() {
    }

    /**
     * @param root          destination root directory
     * @param relativePath  entry name using {@code /} separators
     * @return the resolved destination file, guaranteed to lie under {@code root}
     * @throws IOException if the path is unsafe in any way
     */
    public static File resolve(File root, String relativePath) throws IOException {
        // A null or empty name would resolve to the root itself, so it is refused.
        if (relativePath == null || relativePath.isEmpty()) {
            throw new IOException("unsafe path: " + relativePath);
        }
        checkSegments(relativePath);

        // Slashes become the platform separator only after each segment has passed the lexical
        // check.
        File candidate = new File(root, relativePath.replace('/', File.separatorChar));
        checkInsideRoot(root, candidate, relativePath);
        return candidate;
    }

    /** Lexical evaluation of every segment of the entry path. */
    private static void checkSegments(String relativePath) throws IOException {
        // The -1 limit keeps trailing empty segments, so names such as "a/" or "a//b" reach
        // SafeName and are judged there.
        for (String segment : relativePath.split("/", -1)) {
            if (!SafeName.isSafe(segment)) {
                throw new IOException("unsafe path: " + relativePath);
            }
        }
    }

    /**
     * The canonical destination must sit strictly under the canonical root — this
     * catches .. traversal and symlink escapes that lexical checks cannot see.
     */
    private static void checkInsideRoot(File root, File candidate, String relativePath) throws IOException {
        // The trailing separator stops a sibling such as "/data/game2" from passing as inside
        // "/data/game". It also means the root itself never passes.
        String canonicalRoot = root.getCanonicalPath() + File.separator;
        String canonicalTarget = candidate.getCanonicalPath();

        if (!canonicalTarget.startsWith(canonicalRoot)) {
            throw new IOException("path escapes the target folder: " + relativePath);
        }
    }
}
