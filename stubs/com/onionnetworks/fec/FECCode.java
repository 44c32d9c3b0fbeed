// Stand-in for the erasure code base class of com.onionnetworks.fec (no registry serves it): a
// systematic Reed-Solomon code over GF(2^8) with k source and n coded packets, written from the
// calls in fec.ErasureCoder.
package com.onionnetworks.fec;

import app.util.Packet;

public abstract class FECCode {

	private static final int[] EXP = new int[512];
	private static final int[] LOG = new int[256];
	private static final byte[][] MUL = new byte[256][256];

	static {
		// x^8 + x^4 + x^3 + x^2 + 1
		int x = 1;
		for (int i = 0; i < 255; i++) {
			EXP[i] = x;
			LOG[x] = i;
			x <<= 1;
			if ((x & 0x100) != 0) {
				x ^= 0x11d;
			}
		}
		for (int i = 255; i < EXP.length; i++) {
			EXP[i] = EXP[i - 255];
		}
		for (int i = 0; i < 256; i++) {
			for (int j = 0; j < 256; j++) {
				MUL[i][j] = (byte) mul(i, j);
			}
		}
	}

	protected final int k;
	protected final int n;
	/** n rows of k coefficients; the first k rows are the identity. */
	private final int[][] matrix;
	private final int matrixSum;

	protected FECCode(int k, int n) {
		if (k < 1 || n < k || n > 256) {
			throw new IllegalArgumentException("k=" + k + ", n=" + n);
		}
		this.k = k;
		this.n = n;
		this.matrix = buildMatrix(k, n);
		this.matrixSum = checksum(matrix);
	}

	static int mul(int a, int b) {
		return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
	}

	private static int inverse(int a) {
		return EXP[255 - LOG[a]];
	}

	/** Vandermonde rows at the points 0..n-1, times the inverse of their first k rows. */
	private static int[][] buildMatrix(int k, int n) {
		int[][] v = new int[n][k];
		for (int i = 0; i < n; i++) {
			int p = 1;
			for (int j = 0; j < k; j++) {
				v[i][j] = p;
				p = mul(p, i);
			}
		}
		int[][] top = new int[k][];
		for (int i = 0; i < k; i++) {
			top[i] = v[i].clone();
		}
		int[][] topInv = invert(top);
		int[][] g = new int[n][k];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < k; j++) {
				int s = 0;
				for (int c = 0; c < k; c++) {
					s ^= mul(v[i][c], topInv[c][j]);
				}
				g[i][j] = s;
			}
		}
		return g;
	}

	/** Gauss-Jordan inversion over GF(2^8); the argument is overwritten. */
	private static int[][] invert(int[][] m) {
		int size = m.length;
		int[][] inv = new int[size][size];
		for (int i = 0; i < size; i++) {
			inv[i][i] = 1;
		}
		for (int col = 0; col < size; col++) {
			int pivot = col;
			while (pivot < size && m[pivot][col] == 0) {
				pivot++;
			}
			if (pivot == size) {
				throw new IllegalArgumentException("singular matrix");
			}
			int[] t = m[col]; m[col] = m[pivot]; m[pivot] = t;
			t = inv[col]; inv[col] = inv[pivot]; inv[pivot] = t;
			int f = inverse(m[col][col]);
			for (int j = 0; j < size; j++) {
				m[col][j] = mul(m[col][j], f);
				inv[col][j] = mul(inv[col][j], f);
			}
			for (int r = 0; r < size; r++) {
				int e = m[r][col];
				if (r != col && e != 0) {
					for (int j = 0; j < size; j++) {
						m[r][j] ^= mul(e, m[col][j]);
						inv[r][j] ^= mul(e, inv[col][j]);
					}
				}
			}
		}
		return inv;
	}

	private static int checksum(int[][] m) {
		int s = 0;
		for (int[] row : m) {
			for (int e : row) {
				s = s * 31 + e;
			}
		}
		return s;
	}

	/** dst += f * src over the packets' bytes. */
	private static void addMul(byte[] dst, int dstOff, Packet src, int f, int len) {
		if (f == 0) {
			return;
		}
		byte[] row = MUL[f];
		byte[] s = src.data;
		for (int i = 0; i < len; i++) {
			dst[dstOff + i] ^= row[s[src.offset + i] & 0xff];
		}
	}

	/**
	 * Memory check: 0 while the coding matrix is what it was built as, otherwise the difference
	 * of its checksum.
	 */
	public final int memoryCheck() {
		return checksum(matrix) ^ matrixSum;
	}

	/** Memory figures for the log line of a failed check. */
	public final String memoryStatus() {
		Runtime rt = Runtime.getRuntime();
		return "free=" + rt.freeMemory() + " total=" + rt.totalMemory() + " max=" + rt.maxMemory();
	}

	/** Fills repair[j] with coded packet index[j], made from the k source packets. */
	public void encode(Packet[] src, Packet[] repair, int[] index) {
		for (int j = 0; j < repair.length; j++) {
			Packet out = repair[j];
			int row = index[j];
			java.util.Arrays.fill(out.data, out.offset, out.offset + out.length, (byte) 0);
			if (row < k) {
				System.arraycopy(src[row].data, src[row].offset, out.data, out.offset, out.length);
			} else {
				for (int c = 0; c < k; c++) {
					addMul(out.data, out.offset, src[c], matrix[row][c], out.length);
				}
			}
		}
	}

	/**
	 * pkts[i] holds coded packet index[i]; afterwards pkts[i] holds source packet i, in its own
	 * buffer, and index[i] is i.
	 */
	public void decode(Packet[] pkts, int[] index) {
		if (pkts.length != k || index.length != k) {
			throw new IllegalArgumentException("need " + k + " packets");
		}
		boolean complete = true;
		for (int i = 0; i < k; i++) {
			complete &= index[i] == i;
		}
		if (complete) {
			return;
		}
		int[][] d = new int[k][];
		for (int i = 0; i < k; i++) {
			d[i] = matrix[index[i]].clone();
		}
		int[][] dInv = invert(d);
		byte[][] rebuilt = new byte[k][];
		for (int r = 0; r < k; r++) {
			if (index[r] != r) {
				int len = pkts[r].length;
				rebuilt[r] = new byte[len];
				for (int c = 0; c < k; c++) {
					addMul(rebuilt[r], 0, pkts[c], dInv[r][c], len);
				}
			}
		}
		for (int r = 0; r < k; r++) {
			if (rebuilt[r] != null) {
				System.arraycopy(rebuilt[r], 0, pkts[r].data, pkts[r].offset, pkts[r].length);
				index[r] = r;
			}
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(k=" + k + ", n=" + n + ")";
	}
}
