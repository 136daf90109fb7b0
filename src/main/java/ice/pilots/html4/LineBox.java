/*
 * Collects the vertical metrics of each inline chunk on one line, then normalizes them into a line
 * box whose top is 0. Callers add chunks through treatInlineBox, call doneLine once, and only then
 * read getLineParameters, getNormalizedBaseline and each chunk's offset from
 * getYDeflectionOfChunk. Before doneLine, chunk positions are measured from the baseline, with top
 * values built from negative ascent. Chunks of alignment 16 and 17 do not set the bounds; they are
 * resolved against the bounds the other chunks set.
 */
package ice.pilots.html4;

import ice.debug.Debug;

public class LineBox 
	{
	public int _inheritedLineHeight;
	/**
	 * Read only by alignments 143 and 145, so it must be set before those chunks are added.
	 */
	public int _inheritedContentHeight;
	
	/**
	 * Set only by doneLine; both getters throw until it is true.
	 */
	boolean _normalized;

	private int normalizedBaseline;
	
	/**
	 * Only the first _chunkCount slots hold chunks; the array doubles when full.
	 */
	private LineMetricValue[] _chunks;
	private static final int CHUNK_ALLOCATION = 3;
		
	/**
	 * The extreme start values let the first chunk that updates them replace both; if no chunk
	 * does, top stays above bottom, which doneLine detects.
	 */
	private int _topOfLineBox = Integer.MAX_VALUE;
	private	int _bottomOfLineBox = Integer.MIN_VALUE;
	
	private int _chunkCount;
		
	/**
	 * Static counters shared by every line box: chunks added and array growths.
	 */
	static int _passes;
	static int _expansions;
	
	LineBox()
		{
		_chunks = new LineMetricValue[CHUNK_ALLOCATION ];
		}
	
	/**
	 * Records one chunk; a packed value of zero means the chunk has no metrics, and nothing is
	 * recorded for it.
	 */
	void treatInlineBox(long aLineParameters, int aBoxId, int aVerticalAlignment)
		{				
		if (aLineParameters == 0)
			return;

		LineMetricValue cv = new LineMetricValue();
		cv.boxId = aBoxId;
		cv.verticalAlign = aVerticalAlignment;
		int lineHeight = CSSBox.unwrapLineHeight(aLineParameters);
		int ascent = CSSBox.unwrapAscent(aLineParameters);
		int descent = CSSBox.unwrapDescent(aLineParameters);
		// we presume that descent is positive.
		if (lineHeight == 0) lineHeight = ascent + descent;
		// Example: ascent 12, descent 4 and line height 20 give (16-20)/2 = -2; for alignment 140
		// that makes the content run -12..4 and the inline -14..6. A negative line height leaves
		// halfLeading at 0.
		int halfLeading = 0;
		if (lineHeight > 0)
			halfLeading = (ascent+descent-lineHeight) / 2;
		switch (aVerticalAlignment)
			{
			// Alignment 16 is placed from the line box top rather than the baseline; doneLine
			// extends the bottom to fit it.
			case 16:
				{
				cv.topOfContent = - halfLeading;
				cv.topOfInline = 0;
				cv.bottomOfInline = lineHeight;
				cv.bottomOfContent = cv.bottomOfInline + halfLeading;
				}
				break;
			// Alignment 17 keeps baseline values here; doneLine moves it so its bottom meets the
			// line box bottom.
			case 17:
				{
				cv.topOfContent = -ascent;
				cv.topOfInline = cv.topOfContent + halfLeading;
				cv.bottomOfInline = cv.topOfInline + lineHeight;
				cv.bottomOfContent = descent;
				}
				break;
			case 140:
				{
				cv.topOfContent = -ascent;
				cv.topOfInline = cv.topOfContent + halfLeading;
				cv.bottomOfInline = cv.topOfInline + lineHeight;
				cv.bottomOfContent = descent;
				if (cv.topOfInline < _topOfLineBox)
					_topOfLineBox = cv.topOfInline;
				if (cv.bottomOfInline > _bottomOfLineBox)
				_bottomOfLineBox = cv.bottomOfInline;
				}
				break;
			case 141:
			case 142:
				{
				// A quarter of the line height: 20 gives 5, added to the top for 141 and
				// subtracted for 142.
				int delta = lineHeight / 4;
				if (aVerticalAlignment == 142) delta *= -1;
				cv.topOfContent = - ascent + delta;
				cv.topOfInline = cv.topOfContent + halfLeading;
				cv.bottomOfInline = cv.topOfInline + lineHeight;
				cv.bottomOfContent = descent;
				if (cv.topOfInline < _topOfLineBox)
					_topOfLineBox = cv.topOfInline;
				if (cv.bottomOfInline > _bottomOfLineBox)
					_bottomOfLineBox = cv.bottomOfInline;
				}
				break;
			case 143:
				{
				// An inherited content height of 16 puts the inline top at -12.
				cv.topOfInline = - (_inheritedContentHeight * 3) / 4;
				cv.topOfContent = cv.topOfInline - halfLeading;
				cv.bottomOfInline = cv.topOfInline + lineHeight;
				cv.bottomOfContent = cv.bottomOfInline + halfLeading;
				if (cv.bottomOfInline > _bottomOfLineBox)
					_bottomOfLineBox = cv.bottomOfInline;
				if (cv.topOfInline < _topOfLineBox)
					_topOfLineBox = cv.topOfInline;
				}
				break;
			case 144:
				{
				// Ascent 12 and descent 4 give height 16 and a content top of -(3) - 8 = -11.
				int height = ascent + descent;
				cv.topOfContent = - (height / 5) - height /2;
				cv.topOfInline = cv.topOfContent + halfLeading;
				cv.bottomOfInline = cv.topOfInline + lineHeight;
				if (cv.topOfInline < _topOfLineBox)
					_topOfLineBox = cv.topOfInline;
				if (cv.bottomOfInline > _bottomOfLineBox)
					_bottomOfLineBox = cv.bottomOfInline;
				cv.bottomOfContent = cv.bottomOfInline + halfLeading;
				}
				break;
			case 145:
				{
				// Anchored at the bottom: an inherited content height of 16 puts bottomOfInline at
				// 4, with the top lineHeight above it.
				cv.bottomOfInline = (_inheritedContentHeight)/4;
				cv.bottomOfContent = cv.bottomOfInline + halfLeading;
				cv.topOfInline = cv.bottomOfInline - lineHeight;
				cv.topOfContent = cv.topOfInline - halfLeading;
				if (cv.topOfInline < _topOfLineBox)
					_topOfLineBox = cv.topOfInline;
				if (cv.bottomOfInline > _bottomOfLineBox)
					_bottomOfLineBox = cv.bottomOfInline;
				}
			    break;
		    // Unknown alignments are still appended, without updating the bounds.
		    default:
		     	if (Debug.trace) Debug.trace("Unsupported Vertical-align parameter: "+aVerticalAlignment);
		     	break;
			}
			
		_passes++;
		
		// Capacity goes 3, 6, 12 and so on.
		if (_chunkCount == _chunks.length)
			{
			// double the capacity
			LineMetricValue[] newChunks = new LineMetricValue[_chunks.length * 2];
			System.arraycopy(_chunks, 0, newChunks, 0, _chunks.length);
			_chunks = newChunks;
			
			_expansions++;
			}
		_chunks[_chunkCount++] = cv;
		}

	/*
		Parameters from this algorithm are then used to establish a line
			height, ascent and descent / depth. We then have our metrics
			for this LineBox and can adjust our height and baseline
			accordingly.
	*/
	public void doneLine()
		{
		// An empty line normalizes to zero height with baseline 0.
		if (_chunkCount == 0)
			{
			_bottomOfLineBox = 0;
			_topOfLineBox = 0;
			_normalized = true;
			return;
			}
		
		// When only chunks of alignment 16 or 17 are on the line, no chunk set the bounds; the line
		// box then starts empty at the baseline.
		if (_topOfLineBox > _bottomOfLineBox)
			_topOfLineBox = _bottomOfLineBox = 0;

		// FIRST PASS - grow the line box upwards to fit any taller chunk of alignment 17
		for (int idx = 0; idx < _chunkCount; idx ++)
			{
			if (_chunks[idx].verticalAlign == 17)
				{
				int height = _chunks[idx].bottomOfInline - _chunks[idx].topOfInline;
				// Compares against the current line box extent.
				if (height > (_bottomOfLineBox - _topOfLineBox))
					_topOfLineBox = _bottomOfLineBox - height;
				}
			}
		// Turns the bottom into the height measured from the top: top -14 and bottom 6 give 20,
		// and the baseline ends at 14.
		_bottomOfLineBox -= _topOfLineBox;
			
		// NEXT Pass - place the remaining chunks relative to the normalized line box.
		for (int idx = 0; idx < _chunkCount; idx ++)
			{
			// Order matters: a 17 chunk aligns to the bottom as grown by the 16 chunks before it
			// in the array, not those after it.
			switch (_chunks[idx].verticalAlign)
				{
				case 16:
					if (_chunks[idx].bottomOfInline > _bottomOfLineBox)
						_bottomOfLineBox = _chunks[idx].bottomOfInline;
					break;

				case 17:
					{
					int adjustment = _bottomOfLineBox - _chunks[idx].bottomOfInline;
					_chunks[idx].topOfContent += adjustment;
					_chunks[idx].topOfInline += adjustment;
					_chunks[idx].bottomOfInline += adjustment;
					_chunks[idx].bottomOfContent += adjustment;
				
					if (_chunks[idx].bottomOfInline > _bottomOfLineBox)
						_bottomOfLineBox = _chunks[idx].bottomOfInline;
					}
					break;
				// these are relative to the baseline, so shift each _top and _bottom value by _topOfLineBox.
				case 140:
				case 141:
				case 142:
				case 143:
				case 144:
				case 145:
					{
					_chunks[idx].topOfContent -= _topOfLineBox;
					_chunks[idx].topOfInline -= _topOfLineBox;
					_chunks[idx].bottomOfInline -= _topOfLineBox;
					_chunks[idx].bottomOfContent -= _topOfLineBox;			
					}
					break;
				}
			}
		normalizedBaseline = -_topOfLineBox;
		_topOfLineBox = 0;
		_normalized = true;
		}
	
	/**
	 * Packs only the line height, which is the normalized bottom, with zero ascent and descent.
	 */
	public long getLineParameters()
		{
		if (!_normalized)
			throw new UnsupportedOperationException("Programmer error: LineBox not normalized");
			
		long returnVal = CSSBox.wrapDescentAscent(0, 0, _bottomOfLineBox);
		if (_bottomOfLineBox < -300)
			Debug.p("Warning, uninitialized bottom of lineBox");
		return returnVal;
		}
		
	/**
	 * Scans the whole array, including unused null slots, and returns the first match's content
	 * top, or 0 when the box id has no chunk; values are baseline-relative if read before
	 * doneLine.
	 */
	public int getYDeflectionOfChunk(int aBoxId)
		{
		for (int idx = 0; idx < _chunks.length; idx++)
			{
			if ((_chunks[idx] != null) && (_chunks[idx].boxId == aBoxId))
				return _chunks[idx].topOfContent;
			}
		return 0;
		}
		
	/**
	 * Distance from the line box top down to the baseline, 14 in the doneLine example.
	 */
	public int getNormalizedBaseline()
		{
		if (!_normalized)
			throw new UnsupportedOperationException("Programmer error: LineBox not normalized");
		else
			return normalizedBaseline; 
		}
	}
