/*
 * Describes a span between two Positon values, start and end, each holding a chapter index, stream
 * block index and offset. Most accessors take a boolean where true picks start and false picks
 * end. Setters copy fields into the existing objects instead of replacing them, so references from
 * getPosition stay live. Containment and intersection compare either field by field or through
 * getPositionLong.
 */
package reader.layout;

import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.tools.LOG;

//表示从一个位置到另外一个位置之间的信息
public class PositionRange {
	public Positon start = new Positon();
	public Positon end = new Positon();

	//begin = true, get begin's index
	//end = false, get end's index
	public int getChapterIndex(boolean begin) {
		if(begin) {
			return start.mChapIndex;
		} else {
			return end.mChapIndex;
		}
	}

	public int getOffset(boolean begin) {
		if (begin) {
			return start.mOffset;
		} else {
			return end.mOffset;
		}
	}

    public int getStreamBlockIndex(boolean begin) {
		if (begin) {
			return start.mStreamBlockIndex;
		} else {
			return end.mStreamBlockIndex;
		}
	}

    //begin = true, get begin's position
    //end = false, get end's position
    public Positon getPosition(boolean begin) {
        // Returns the live object, so changes made through it alter this range.
        if(begin) {
            return start;
        } else {
            return end;
        }
    }

	public String getPositionString(boolean begin) {
		if (begin) {
			return start.getPositionString();
		} else {
			return end.getPositionString();
		}
	}

	/**
	 * Copies the three fields one by one; p itself is not kept, so later changes to p leave the
	 * range alone.
	 */
	public void setPosition(boolean begin, Positon p) {
		if(begin) {
			start.mChapIndex = p.mChapIndex;
            start.mStreamBlockIndex = p.mStreamBlockIndex;
			start.mOffset = p.mOffset;
		} else {
			end.mChapIndex = p.mChapIndex;
			end.mStreamBlockIndex = p.mStreamBlockIndex;
			end.mOffset = p.mOffset;
		}
    }

	public void setChapterIndex(boolean begin, int index) {
		if(begin) {
			start.mChapIndex = index;
		} else {
			end.mChapIndex = index;
		}
	}

	public void setOffset(boolean begin, int offset) {
		if (begin) {
            start.mOffset = offset;
        } else {
            end.mOffset = offset;
        }
	}

    public void setStreamBlockIndex(boolean begin, int index) {
		if (begin) {
			start.mStreamBlockIndex = index;
		} else {
			end.mStreamBlockIndex = index;
		}
	}

    /**
     * Compares chapter, then stream block, then offset, inclusive at both ends; with start
     * (2,0,100) and end (2,0,500), p (2,0,100) is inside, p (2,0,501) is not, and any p in chapter
     * 1 or 3 fails the first checks.
     */
    public boolean isInside(Positon p) {
        if(start.mChapIndex > p.mChapIndex)
            return false;
        if(end.mChapIndex < p.mChapIndex)
            return false;
        if(start.mChapIndex == p.mChapIndex) {
            if(start.mStreamBlockIndex > p.mStreamBlockIndex) {
                return false;
            } else if(start.mStreamBlockIndex == p.mStreamBlockIndex) {
                if (start.mOffset > p.mOffset)
                    return false;
            }
        }
        if(end.mChapIndex == p.mChapIndex) {
            if(end.mStreamBlockIndex < p.mStreamBlockIndex) {
                return false;
            } else if(end.mStreamBlockIndex == p.mStreamBlockIndex) {
                if (end.mOffset < p.mOffset)
                    return false;
            }
        }
        return true;
    }

    public PositionRange() {
    }

	public void printRange() {
		LOG.E("LOG", "Position: Start[" + start.mChapIndex + "," + start.mStreamBlockIndex + "," + start.mOffset + "]->End[" +
				end.mChapIndex + "," + end.mStreamBlockIndex + "," + end.mOffset + "]");
	}

	//取两个点范围的交集
	public static PositionRange intersect(PositionRange r1, PositionRange r2) {
		// Both ranges are compared on the single long ordering of their positions.
		long s1 = r1.start.getPositionLong();
		long e1 = r1.end.getPositionLong();
		long s2 = r2.start.getPositionLong();
		long e2 = r2.end.getPositionLong();

		// Ranges that only touch count as disjoint: [10,30] and [30,50] give null, as does any gap
		// between them.
		if (s1 >= e2 || s2 >= e1)
			return null;

		PositionRange res = new PositionRange();

		// The later start and the earlier end bound the overlap, so [10,50] with [30,80] yields
		// [30,50]; equal starts or ends take r1's.
		if (s1 < s2) {
			res.setPosition(true, r2.start);
		} else {
			res.setPosition(true, r1.start);
		}

		if (e1 > e2) {
			res.setPosition(false, r2.end);
		} else {
			res.setPosition(false, r1.end);
		}

		return res;
	}

	public static PositionRange fromString(String astr) {
		PositionRange range = new PositionRange();
		return range;
	}

	// 判断p是否在start之前
	public boolean isBeforeStart(Positon p) {
		return p.getPositionLong() < start.getPositionLong();
	}

	// 判断p是否在end之后
	public boolean isAfterEnd(Positon p) {
		return p.getPositionLong() > end.getPositionLong();
	}

	// 判断p是否在本位置范围之内
	public boolean contains(Positon p) {
		// Inclusive at both ends; the long-based counterpart of isInside.
		long pos = p.getPositionLong();
		long posStart = start.getPositionLong();
		long posEnd = end.getPositionLong();
		if (posStart <= pos && posEnd >= pos) {
			return true;
		}
		return false;
	}

	public boolean equals(Object object) {
		if (!(object instanceof PositionRange))
			return false;
		PositionRange p = (PositionRange) object;
		// Equal when both start and end are equal under Positon.equals.
		return start.equals(p.start) && end.equals(p.end);
	}
}
