package app.util2;

public final class PackedLong {
	/**
	 * 描　　述：操作缓存值
	 */
	public long bits;

	/**
	 * 描　　述：获取缓存值
	 *
	 * @return 缓存值
	 */
	public final long getBits() {
		return bits;
	}

	/**
	 * **功能：设置缓存值<br>
	 *
	 * @param value 缓存值
	 */
	public final void setBits(long value) {
		bits = value;
	}

	/**
	 * **功能：默认构造函数
	 */
	public PackedLong() {
		bits = 0;
	}

	/**
	 * **功能：构造函数
	 *
	 * @param value 缓存值
	 */
	public PackedLong(long value) {
		bits = value;
	}

	/**
	 * **功能：状态是否为 true<br>
	 *
	 * @param slot 字节位置
	 * @return true：状态为真，false：状态为假
	 */
	public final boolean isSlotSet(int slot) {
		return 1 == getSlot(slot);
	}

	/**
	 * **功能：获取缓存指定字节的值<br>
	 *
	 * @param slot 字节位置
	 * @return slot 字节位置的值
	 */
	public final int getSlot(int slot) {
		return (int) (0xFF & (bits >> (slot * 8)));
	}

	/**
	 * **功能：设置缓存指定字节的状态<br>
	 *
	 * @param slot  字节位置
	 * @param value 是否为真
	 */
	public final void setSlotFlag(int slot, boolean value) {
		setSlot(slot, value ? 1 : 0);
	}

	/**
	 * **功能：设置缓存在指定字节的值<br>
	 *
	 * @param slot  字节位置
	 * @param value 字节值
	 */
	public final void setSlot(int slot, int value) {
		final int shift = slot * 8;
		// clear all bits associated to the slot
		bits = bits & ~(0xFFL << shift);

		// set value
		bits |= ((0xFF & (long) value) << shift);
	}
}
