package com.game.core;

/**
 * Repository of animation sets, read from the "anim" pack and kept while referenced. The pack's
 * "index" entry lists, for every set id, the ImageBank ids of the set's images; the set itself is
 * the entry "anim" + id (layout in AnimationSet).
 */
public final class Resources {

	private static Resources instance;

	/** Image ids of all sets back to back; a set's images start at imageIndex[id]. */
	short[] imageIds;
	int[] imageIndex;
	/** Number of images per set id; 1 means the set draws one single image. */
	byte[] frameCounts;

	private AnimationSet[] sets;
	private int[] refCounts;
	private PackArchive archive;

	/**
	 * Index entry: s16 set count N, then for each id 0..N-1 an s8 image count (0..127) followed by
	 * that many s16 image ids.
	 */
	private Resources() {
		archive = new PackArchive("/anim.idx", "/anim.pkg");
		ByteReader in = new ByteReader(archive.getEntry("index"));
		int n = in.readShort();
		frameCounts = new byte[n];
		imageIndex = new int[n];
		// Each id takes two bytes of the entry, so half its length is enough for all ids: a
		// 100-byte entry gives 50 slots.
		imageIds = new short[in.data.length / 2];
		int total = 0;
		for (int i = 0; i < n; i++) {
			// Signed byte: a count above 127 reads as negative and that set gets no images.
			frameCounts[i] = in.readByte();
			// imageIndex[i] is the offset of set i's first id: counts 3, 2 give offsets 0 and 3.
			imageIndex[i] = total;
			for (int j = 0; j < frameCounts[i]; j++) {
				imageIds[total++] = in.readShort();
			}
		}
		sets = new AnimationSet[n];
		refCounts = new int[n];
	}

	public static void init() {
		instance = new Resources();
	}

	public static Resources getInstance() {
		if (instance == null) {
			init();
		}
		return instance;
	}

	/**
	 * Returns the cached set or reads it from the pack; a set that nobody acquires stays cached
	 * until a release brings its count to zero.
	 */
	public final AnimationSet getAnimation(int id) {
		AnimationSet set = sets[id];
		if (set == null) {
			// The set with id 12 is read from the entry "anim12".
			set = new AnimationSet((short) id, new ByteReader(archive.getEntry("anim" + id)));
			sets[id] = set;
		}
		return set;
	}

	public final void acquire(int id) {
		refCounts[id]++;
	}

	/**
	 * At zero references the set is dropped from the cache; sprites that still hold it keep
	 * their copy, and the next getAnimation reads it again.
	 */
	public final void release(int id) {
		// Held at zero so an extra release never leaves a negative count.
		if (--refCounts[id] <= 0) {
			refCounts[id] = 0;
			sets[id] = null;
		}
	}

	/**
	 * Gives the sprite its own copy of the image ids of its set (or the one id of a single-image
	 * set) and takes one ImageBank reference on each; Sprite.releaseResources gives them back.
	 */
	public final void register(Sprite s) {
		int id = s.seq.id;
		int start = imageIndex[id];
		int n = frameCounts[id];
		// A single-image set keeps only the id and gets no frameIds array.
		s.singleFrame = n == 1;
		if (s.singleFrame) {
			s.singleFrameId = imageIds[start];
		} else {
			s.frameIds = new short[n];
			System.arraycopy(imageIds, start, s.frameIds, 0, n);
		}
		ImageBank bank = ImageBank.getInstance();
		// A reference is taken for each image, the single image of a one-image set included.
		for (int i = 0; i < n; i++) {
			bank.addRef(imageIds[start + i]);
		}
	}
}
