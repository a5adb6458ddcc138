/*
 * Checks the static helpers of ZkPath. normalize drops a trailing slash but keeps the root.
 * validate accepts relative paths yet rejects empty segments. relative returns the part below an
 * absolute parent, or null for the same node or a name that only shares a prefix. relative2
 * tolerates trailing slashes and gives an empty string for the same node.
 */
package com.ez.keeper.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ZkPathTest {

	@Test
	public void pathRules() {
		assertEquals("/a/b", ZkPath.normalize("/a/b/"));
		assertEquals("/", ZkPath.normalize("/"));
		assertThrows(IllegalArgumentException.class, () -> ZkPath.normalize(""));

		assertTrue(ZkPath.validate("/a/b"));
		assertTrue(ZkPath.validate("a/b"));
		assertFalse(ZkPath.validate("/a//b"));
		assertFalse(ZkPath.validate("/a/"));

		assertEquals("b/c", ZkPath.relative("/a", "/a/b/c"));
		assertNull(ZkPath.relative("/a", "/a"));
		assertNull(ZkPath.relative("/a", "/ab"));
		assertEquals("", ZkPath.relative2("/a", "/a/"));
		assertEquals("b", ZkPath.relative2("/a/", "/a/b"));
		assertEquals("a", ZkPath.relative("/", "/a"));
		assertEquals("a/b", ZkPath.relative2("/", "/a/b"));
		assertThrows(IllegalArgumentException.class, () -> ZkPath.relative("a", "/a"));

		// An absolute path splits with "/" as its first element, which join uses to restore the
		// leading slash; join also drops slashes around its parts but rejects empty segments.
		assertArrayEquals(new String[] { "/", "a", "b" }, ZkPath.split("/a/b"));
		assertArrayEquals(new String[] { "a", "b" }, ZkPath.split("a/b"));
		assertEquals("/a/b", ZkPath.join(ZkPath.split("/a/b")));
		assertEquals("/a/b/c", ZkPath.join("/a", "b", "/c"));
		assertEquals("/b", ZkPath.join("/", "b"));
		assertEquals("/sync/x", ZkPath.getSyncPath("/x"));
		assertThrows(IllegalArgumentException.class, () -> ZkPath.join("/a", "b//c"));

		assertTrue(ZkPath.areEquals("/a/", "/a"));
		assertFalse(ZkPath.areEquals("/a", "/b"));
		assertThrows(IllegalArgumentException.class, () -> ZkPath.areEquals("/a", "a"));
	}
}
