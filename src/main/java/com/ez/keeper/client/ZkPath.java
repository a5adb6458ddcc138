package com.ez.keeper.client;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for handling node paths.
 */
public class ZkPath {
    public final static String COPYRIGHT = "\n\n" + "Licensed Materials - Property of Northwind Software\n"
            + "5737-B16\n" + "\u00c2\u00a9 Copyright Northwind Software 2003, 2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with Northwind Software.\n\n";

    /**
     * Regular expression for validating path.
     */
    public static final String PATH_RE = "(/([^/]+(/[^/]+)*)?)|([^/]+(/[^/]+)*)";

    private static final Pattern PATH_PATTERN = Pattern.compile(ZkPath.PATH_RE);

    /**
     * Path segment separator.
     */
    public static final String SEPERATOR = String.valueOf('/');

    /**
     * Root path.
     */
    public static final String ROOT = String.valueOf('/');


    /**
     * Checks and normalizes path by removing a trailing separator.
     *
     * @param p Original/non-normalized path.
     * @return Normalized path.
     */
    public static String normalize(String p) {
        // Null and "" are rejected. "/" is left as is because it is the root. Only one trailing
        // separator is removed: "/a/b/" gives "/a/b", but "/a//" gives "/a/".
        if (p == null || p.length() == 0) throw new IllegalArgumentException("p");
        if (p.length() > 1 && p.endsWith(SEPERATOR))
            p = p.substring(0, p.length() - 1);
        return p;
    }


    /**
     * Validates path.
     *
     * @param path Path to validate.
     * @return <code>true</code>, if path matches {@link #PATH_RE}.
     */
    public static boolean validate(String path) {
        Matcher m = PATH_PATTERN.matcher(path);
        // The whole string must match, not just a prefix.
        return m.matches();
    }


    /**
     * Retrieves relative path between given root node and given node <p> </p> Root and node path must start with absolute
     * path seperator.
     *
     * @param root Root path.
     * @param path Path to get relative node path.
     *
     * @return Relative node path or <code>null</code> for invalid root/node.
     *
     * @throws IllegalArgumentException
     */
    public static String relative(String root, String path) {
        if (root == null) throw new IllegalArgumentException("root");
        if (path == null) throw new IllegalArgumentException("path");

        // Both paths must be absolute before normalizing, so "a" against "/a" throws instead of
        // returning null.
        if (!ZkPath.isAbsolute(root))
            throw new IllegalArgumentException("Path not absolute: " + root);
        if (!ZkPath.isAbsolute(path))
            throw new IllegalArgumentException("Path not absolute: " + path);

        String r = null;
        root = ZkPath.normalize(root);
        path = ZkPath.normalize(path);

        // With root "/a": "/a" gives null, "/a/b/c" gives "b/c", and "/ab" passes startsWith but
        // is rejected by the separator check below.
        if (!path.startsWith(root)) return null;
        if (path.length() == root.length()) return null;

        // Below the root "/" the separator is the root itself, so the remainder is the whole path.
        r = root.equals(ZkPath.ROOT) ? path : path.substring(root.length());
        if (!r.startsWith(ZkPath.SEPERATOR)) return null;

        return r.substring(1, r.length());
    }


    /**
     * Like {@link #relative(String, String)}, but returns an empty string when path equals root.
     *
     * @param root Root path.
     * @param path Path to get relative node path.
     *
     * @return Relative node path or <code>null</code> for invalid root/node.
     */
    public static String relative2(String root, String path) {
        if (root == null) throw new IllegalArgumentException("root");
        if (path == null) throw new IllegalArgumentException("path");

        if (!ZkPath.isAbsolute(root))
            throw new IllegalArgumentException("Path not absolute: " + root);
        if (!ZkPath.isAbsolute(path))
            throw new IllegalArgumentException("Path not absolute: " + path);

        String r = null;
        root = ZkPath.normalize(root);
        path = ZkPath.normalize(path);

        // The equality check runs first, so a path equal to root yields "" here, while relative()
        // returns null for it.
        if (path.equals(root)) return "";
        if (!path.startsWith(root)) return null;

        // Below the root "/" the separator is the root itself, so the remainder is the whole path.
        r = root.equals(ZkPath.ROOT) ? path : path.substring(root.length());
        if (!r.startsWith(ZkPath.SEPERATOR)) return null;

        return r.substring(1, r.length());
    }


    /**
     * Indicates whether two paths are equal.
     *
     * @param p1 First path, which must not be <code>null</code>.
     * @param p2 Second path, which must not be <code>null</code>.
     *
     * @return Returns <code>true</code>, if given two paths are equal.
     *
     * @throws IllegalArgumentException if one of paths is null or p1 and p2 is absolute and one is not, or oposite.
     */
    public static boolean areEquals(String p1, String p2) {
        if (p1 == null) throw new IllegalArgumentException("p1");
        if (p2 == null) throw new IllegalArgumentException("p2");

        // Mixing an absolute and a relative path throws rather than returning false.
        if (isAbsolute(p1) != isAbsolute(p2))
            throw new IllegalArgumentException("Paths must be either absolute or relative.");

        // After normalizing, "/a/" and "/a" compare equal.
        p1 = normalize(p1);
        p2 = normalize(p2);
        return p1.equals(p2);
    }


    /**
     * Splits given path into segments.
     *
     * @param path Path to split.
     *
     * @return Array of path segments.
     */
    public static String[] split(String path) {
        List<String> r = new ArrayList<String>();
        String[] arr = new String[] {};

        if (path == null)
            throw new IllegalArgumentException("null path");
        // Validating first guarantees no empty segments, so split below never yields "" entries.
        if (!ZkPath.validate(path))
            throw new IllegalArgumentException(path);

        // "/a/b" becomes ["/", "a", "b"], "/" becomes ["/"], and "a/b" becomes ["a", "b"].
        boolean absolute = ZkPath.isAbsolute(path);
        if (absolute) {
            path = path.substring(1);
        }

        if (path.length() > 0) {
            // String.split takes a regex; "/" has no special meaning there.
            arr = path.split(ZkPath.SEPERATOR);
        }

        if (absolute) {
            r.add(ZkPath.ROOT);
        }

        for (String s : arr)
            r.add(s);

        return r.toArray(new String[] {});
    }


    /**
     * Joins given path segments into a path.
     *
     * @param path First path segment.
     * @param paths Further path segments.
     *
     * @return Joined path.
     */
    public static String join(String path, String... paths) {
        StringBuilder b = new StringBuilder();
        // Every part, including each later segment, must be non-empty, or normalize throws.
        String npath = ZkPath.normalize(path);
        boolean bsep = false;

        if (!ZkPath.validate(npath))
            throw new IllegalArgumentException("path");
        b.append(npath);
        bsep = npath.endsWith(ZkPath.SEPERATOR);

        for (String p : paths) {
            String np = ZkPath.normalize(p);

            if (!ZkPath.validate(np))
                throw new IllegalArgumentException("Invalid path segment: " + p);
            // A separator is added only if neither side already has one. join("/", "b") gives
            // "/b", join("/a", "b") gives "/a/b", and join("/a", "/b") gives "/a/b".
            if (!bsep && !np.startsWith(ZkPath.SEPERATOR)) b.append(ZkPath.SEPERATOR);
            bsep = np.endsWith(ZkPath.SEPERATOR);
            b.append(np);
        }
        return b.toString();
    }


    /**
     * Joins given path segments into a path.
     *
     * @param paths Path segments.
     *
     * @return Joined path.
     */
    public static String join(String[] paths) {
        StringBuilder b = new StringBuilder();
        // Starting with true means the first element gets no leading separator. ["/", "a", "b"]
        // joins back to "/a/b", the reverse of split.
        boolean bsep = true;

        if (paths == null || paths.length == 0)
            throw new IllegalArgumentException("path");

        for (String p : paths) {
            String np = ZkPath.normalize(p);

            if (!ZkPath.validate(np))
                throw new IllegalArgumentException("Invalid path segment: " + p);
            if (!bsep && !p.startsWith(ZkPath.SEPERATOR))
                b.append(ZkPath.SEPERATOR);
            bsep = np.endsWith(ZkPath.SEPERATOR);
            b.append(np);
        }
        return b.toString();
    }


    /**
     * Indicates if given path begins with absolute path seperator ('/').
     *
     * @param p Path to check.
     *
     * @return <code>true</code>, if path is absolute.
     * @throws IllegalArgumentException if given p is null.
     */
    public static boolean isAbsolute(String p) {
        if (p == null) throw new IllegalArgumentException("p");
        // "" counts as relative here.
        return p.startsWith(ZkPath.ROOT);
    }

    public static final String SYNC_PATH_ROOT = "/sync";


    /**
     * "a/b" gives "/sync/a/b", and "/x" gives "/sync/x".
     */
    public static String getSyncPath(String p) {
        return ZkPath.join(SYNC_PATH_ROOT, p);
    }

}
