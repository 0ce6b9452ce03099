package extend;

import adapter.AdaEGL20;

import engine.FontRenderer;
import engine.ScriptRunner;
import engine.Sprite;

/**
 * Multi-line text layout with inline markup.
 * <p>Processes markup-annotated strings into laid-out lines and renders
 * them via {@link FontRenderer} and {@link AdaEGL20}. Markup commands:
 * <ul>
 *   <li>{@code $Ann} — text alignment (0=left, 1=center, 2=right)</li>
 *   <li>{@code $Cnn} — text color index</li>
 *   <li>{@code $Enn} — starts link {@code nn}; giving the same link again ends it</li>
 *   <li>{@code $Inn} — inline image from a sprite part</li>
 *   <li>{@code $N} — line break</li>
 *   <li>{@code $Tnn} — switches to column {@code nn}</li>
 * </ul>
 * <p>Each line is stored as a {@link common.IntStack} of quadruples:
 * {@code (x, color, textIndex, link)}, where {@code link} is
 * {@code linkNumber << 16 | width} or 0. An image entry stores
 * {@code (x, 0, -part, -width)}; the negative values distinguish it
 * from text. Text content is stored in the companion {@code texts} list.</p>
 *
 * @see FontRenderer
 */
public final class TextLayout {
	/** Arguments for the link decorations: id, link value, link number and width. */
	private static engine.detail.Variant linkArguments =
		new engine.detail.Variant(new common.ObjectList());
	/** X position before each character of the current run. */
	private static float[] advances;
	/** Width of the current run before each character. */
	private static float[] widths;
	/** Scratch RGBA buffer used to restore the color after drawing. */
	private static float[] savedColor;

	static {
		// Four slots, filled in drawLine before each decoration: id, link value, link number and
		// width.
		for (int i = 0; i < 4; i++) {
			linkArguments.getArrayList().add(new engine.detail.Variant());
		}
		// Scratch arrays shared by all layouts. One line piece may hold at most 512 characters.
		advances = new float[512];
		widths = new float[512];
		savedColor = new float[4];
	}

	/** Laid-out lines: each element is an {@code IntStack} of quadruples. */
	private common.ObjectList lines = new common.ObjectList();
	/** Plain-text strings extracted during layout. */
	private common.ObjectList texts = new common.ObjectList();

	private engine.detail.Variant link;
	private String linkPrefix;
	private String linkSuffix;

	/** Sprite holding the inline images (may be {@code null}). */
	private String imageSpriteName;
	private int fontSize;
	private int colorId;
	private int borderColorId;
	private int effect;
	private int rightEdge;
	private int lineSpacing;
	private int anchor;
	/** The script that queued the current render call. */
	public ScriptRunner owner;

	public TextLayout(String markupText, engine.detail.Variant columnStops,
			int lineSpacing, int anchor, int fontSize, int colorId) {
		this(markupText, null, columnStops, lineSpacing, anchor, fontSize, colorId, 0, 0);
	}

	/**
	 * Constructs a text layout from markup-annotated source text.
	 * @param markupText raw text with markup commands.
	 * @param imageSpriteName sprite name for inline images, or {@code null}.
	 * @param columnStops column stops (array) or a single right edge.
	 * @param lineSpacing vertical distance between consecutive lines.
	 * @param anchor value passed to the {@link Sprite} offsets.
	 * @param fontSize first style value passed to {@link FontRenderer}.
	 * @param colorId second style value; also the initial color index.
	 * @param borderColorId third style value.
	 * @param effect fourth style value.
	 */
	public TextLayout(String markupText, String imageSpriteName, engine.detail.Variant columnStops, int lineSpacing,
			int anchor, int fontSize, int colorId, int borderColorId, int effect) {
		// Set first so the character widths and text measurements taken during layout use this
		// style.
		FontRenderer.getInstance().setStyle(fontSize, colorId, borderColorId, effect);
		this.imageSpriteName = imageSpriteName;
		int[] stops;
		// A type 5 variant supplies its list as column stops. Any other value gives the stops 0
		// and that number, so column 1 and the default column span the same width.
		if (columnStops.getType() == 5) {
			common.ObjectList stopList = columnStops.getArrayList();
			stops = new int[stopList.size()];
			for (int i = 0; i < stopList.size(); i++) {
				stops[i] = ((engine.detail.Variant)stopList.get(i)).getNumber();
			}
		} else {
			stops = new int[] {0, columnStops.getNumber()};
		}
		this.lineSpacing = lineSpacing;
		this.anchor = anchor;
		this.fontSize = fontSize;
		this.colorId = colorId;
		this.borderColorId = borderColorId;
		this.effect = effect;
		// The last stop is the right edge, later passed to Sprite.alignOffsetX.
		this.rightEdge = stops[stops.length - 1];
		int imageCount = 0;
		if (imageSpriteName != null) {imageCount = Sprite.load(imageSpriteName).getPartCount();}
		int colorIndex = colorId;
		int lastColor = colorId;
		int alignment = 0;
		int column = 0;
		int lastColumn = 0;
		int lastImage = 0;
		int linkNumber = 0;
		int lastLink = 0;
		// Each source character yields at most one entry, so the text length bounds the size.
		common.IntStack buffer = new common.IntStack(markupText.length());
		common.IntStack ends = new common.IntStack();
		// ends holds buffer offsets that bound segments, with -1 marking a line break. The leading
		// 0 is the start of the first segment.
		ends.push(0);
		common.ObjectList justifiable = new common.ObjectList();
		// --- Text processing: parse markup and pack characters ---
		for (int start = 0; start < markupText.length(); start++) {
			boolean add = false;
			int image = 0;
			int c = markupText.charAt(start);
			if (c == '$' && start + 1 < markupText.length()) {
				// The command letter follows the '$'; a '$' that ends the text is shown as it is.
				// Two-digit arguments are skipped by start += 2 plus the loop increment. An
				// unknown letter drops both characters.
				start++;
				c = markupText.charAt(start);
				switch(c) {
					case 'A', 'a' -> {
						// Only the first alignment since the last $N or $T takes effect.
						if (alignment == 0) {alignment = common.BufferUtil.parseValue(markupText, start + 1, start + 3);}
						start += 2;
					}
					case 'C', 'c' -> {
						colorIndex = common.BufferUtil.parseValue(markupText, start + 1, start + 3);
						start += 2;
					}
					case 'E', 'e' -> {
						// Stored one above the argument so 0 means no link. Repeating the open
						// link number turns it off. Only two bits are packed, so link arguments
						// above 2 do not survive.
						linkNumber = common.BufferUtil.parseValue(markupText, start + 1, start + 3) + 1;
						start += 2;
						if (linkNumber == lastLink) {linkNumber = 0;}
					}
					case 'I', 'i' -> {
						// The part is stored as part + 1 in the character slot. It is added only
						// when it names an existing part; otherwise the command is dropped.
						c = (char)(common.BufferUtil.parseValue(markupText, start + 1, start + 3) + 1);
						if (c > 0 && c <= imageCount) {
							add = true;
							image = 1;
						}
						start += 2;
					}
					case 'N', 'n' -> {
						// Closes the current segment before marking the break, so the marker sits
						// between segments.
						flushSegment(buffer, ends);
						ends.push(-1);
						alignment = 0;
					}
					case 'T', 't' -> {
						column = common.BufferUtil.parseValue(markupText, start + 1, start + 3) + 1;
						alignment = 0;
						start += 2;
					}
				}
			} else {
				add = true;
			}
			if (add) {
				// Bits: character 16 and up, image flag 15, column 11-14, alignment 8-10, link
				// 6-7, color 0-5. The color index must stay below 64 and the column below 16.
				int packed = (c << 16) | (image << 15) |
					(column << 11) | (alignment << 8) |
					(linkNumber << 6) | colorIndex;
				// Any attribute change starts a new segment, so each segment has one color, column
				// and link.
				if (lastImage != image || lastColumn != column ||
						lastColor != colorIndex || lastLink != linkNumber) {
					flushSegment(buffer, ends);
					// an image always ends its segment
					lastImage = (image > 0) ? -1 : 0;
					lastColumn = column;
					lastColor = colorIndex;
					lastLink = linkNumber;
				}
				buffer.push(packed);
			}
		}
		flushSegment(buffer, ends);
		// --- Per-segment layout: wrap segments into lines ---
		int[] lineState = new int[2];
		int currentColumn = 0;
		int lineX = 0;
		int columnStartLine = 0;
		int lineIndex = 0;
		for (int seg = 0; seg < ends.size() - 1; seg++) {
			// A segment followed by a break marker is skipped here. The start offset that
			// flushSegment pushed after the marker begins the next run.
			if (ends.get(seg + 1) != -1) {
				// A break marker followed by an offset moves to the start of the next line.
				if (ends.get(seg) < 0) {
					lineX = 0;
					lineIndex++;
				} else {
					int first;
					// Skips break markers to find the run's start and end offsets.
					for (first = seg; ends.get(first) < 0; first++) {}
					int runStart = ends.get(first);
					int next;
					for (next = seg + 1; ends.get(next) < 0; next++) {}
					int runEnd = ends.get(next);
					// Column 0 is the default and spans all stops. Column n spans stops n-1 to n.
					int runColumn = columnOf(buffer.get(ends.get(seg)));
					int leftMargin;
					int rightMargin;
					if (runColumn > 0) {leftMargin = stops[runColumn - 1];rightMargin = stops[runColumn];}
						else {leftMargin = stops[0];rightMargin = stops[stops.length - 1];}
					// A column to the right restarts at columnStartLine, the first line of the
					// current block, so it sits beside the earlier columns.
					if (currentColumn != runColumn) {
						// going back to an earlier column starts below all lines so far
						if (currentColumn >= runColumn) {
							lineIndex = lines.size();
							columnStartLine = lineIndex;
						} else
							{lineIndex = columnStartLine;}
						lineX = 0;
						currentColumn = runColumn;
					}
					lineState[0] = lineIndex;
					lineState[1] = lineX;
					layoutRun(
						buffer, justifiable, lineState,
						runStart, runEnd, leftMargin, rightMargin
					);
					lineX = lineState[1];
					lineIndex = lineState[0];
				}
			}
		}
		// --- Post-layout: align each line per its alignment ---
		for (int lineNum = 0; lineNum < lines.size(); lineNum++) {
			// justifiable has two entries per run, alignment and packed margins, in the same order
			// as the four-entry runs of the line.
			common.IntStack lineMeta = (common.IntStack)justifiable.get(lineNum);
			int i = 0; int j = 2;
			// Consecutive runs with equal margins form one group that is aligned together. i marks
			// the group start and j scans forward. A change aligns [i, j) and starts the next
			// group at j.
			while (j < lineMeta.size() - 1) {
				if (lineMeta.get(j + 1) == lineMeta.get(i + 1)) {
					j += 2;
					continue;
				}
				justify(lineMeta, lineNum, i, j);
				i = j;
			}
			// Aligns the final group.
			if (i != j) {justify(lineMeta, lineNum, i, j);}
		}
	}

	/**
	 * Enables link decorations for the layout.
	 * @param value the link value passed to the decorations.
	 * @param prefix decoration rendered before link content.
	 * @param suffix decoration rendered after link content.
	 */
	public void setHyperlinks(engine.detail.Variant value, String prefix, String suffix) {
		link = new engine.detail.Variant(value);
		linkPrefix = prefix;
		linkSuffix = suffix;
	}

	/** Records the end of the current segment in the end-position stack. */
	private void flushSegment(common.IntStack buffer, common.IntStack ends) {
		if (buffer.size() == 0) {return;}
		// After a break marker the new segment needs a start offset. The offset before the marker
		// is pushed again unless nothing was added since.
		boolean prev = ends.size() > 1 && ends.get(ends.size() - 2) != buffer.size();
		boolean current = ends.get(ends.size() - 1) == -1;
		if (prev && current)
			{ends.push(ends.get(ends.size() - 2));}
		ends.push(buffer.size());
	}

	/**
	 * Lays out a single segment of packed characters into lines.
	 * @param buffer the packed character buffer.
	 * @param justifiable per-line alignment metadata list.
	 * @param lineState {@code [lineIndex, currentX]} state array.
	 */
	private void layoutRun(common.IntStack buffer,
			common.ObjectList justifiable,
			int[] lineState, int start, int end, int leftMargin,
			int rightMargin) {
		// Ensure the current line exists in the output list.
		while (lineState[0] >= lines.size()) {
			// justifiable grows alongside lines so both share line indices.
			lines.add(new common.IntStack());
			justifiable.add(new common.IntStack());
		}
		common.IntStack line = (common.IntStack)lines.get(lineState[0]);
		common.IntStack lineMeta = (common.IntStack)justifiable.get(lineState[0]);
		int pos = lineState[1];
		// Bit 15 is the image flag. Image segments always hold one entry.
		int imageFlag = imageFlagOf(buffer.get(start));
		if (end - start == 1 && imageFlag > 0) {
			// Inline image: measure its width via the sprite.
			int width = Sprite.load(imageSpriteName).getPartWidth(charOf(buffer.get(start)) - 1);
			// An image that overflows moves to the next line. One at the start of a line is placed
			// anyway, so the recursion ends.
			if ((leftMargin + pos + width) > rightMargin && pos > 0) {
				lineState[0] = lineState[0] + 1;
				lineState[1] = 0;
				layoutRun(buffer, justifiable, lineState,
					start, end, leftMargin, rightMargin);
				return;
			}
			lineMeta.push(alignmentOf(buffer.get(start)));
			lineMeta.push((leftMargin << 16) | rightMargin);
			line.push(leftMargin + pos);
			line.push(0);
			// Stores -(part + 1), which is strictly negative. It never collides with a text index,
			// and drawLine recovers the part as -k-1.
			line.push(-charOf(buffer.get(start)));
			line.push(-width);
			lineState[1] = pos + width;
			return;
		}
		StringBuffer piece = new StringBuffer();
		int color = colorOf(buffer.get(start));
		int i = 0;
		// penX is the x within the column, including earlier runs on the line. runWidth is only
		// this run's width, used as the link width.
		float penX = pos;
		float runWidth = 0.0f;
		FontRenderer font = FontRenderer.getInstance();
		// Word-wrap: append characters until the right margin is hit.
		int k;
		for (k = start; k < end; k++) {
			int c = charOf(buffer.get(k));
			// A space at the very start of a run, including a wrapped continuation, is dropped.
			if (c == ' ' && k == start) {continue;}
			float charWidth = font.getCharWidth(c);
			// On overflow, break at the last space if any, restore the widths from before that
			// space and resume after it. With no usable space the line breaks at this character.
			if (leftMargin + penX + charWidth > rightMargin) {
				int spaceIndex = lastSpaceIndex(piece);
				if (spaceIndex > 0) {
					piece.delete(spaceIndex, piece.length());
					penX = advances[spaceIndex];
					runWidth = widths[spaceIndex];
					k = start + spaceIndex + 1;
				}
				break;
			}
			advances[i] = penX;
			widths[i] = runWidth;
			i++;
			piece.append((char)c);
			penX += charWidth;
			runWidth += charWidth;
		}
		lineMeta.push(alignmentOf(buffer.get(start)));   // alignment
		lineMeta.push((leftMargin<<16) | rightMargin); // column margins
		line.push(leftMargin + pos);
		line.push(color);
		line.push(texts.size());
		int linkValue = linkOf(buffer.get(start));
		// Link word: link number in the high 16 bits, run width in the low 16. Link 1 with width
		// 48 gives 65584.
		if (linkValue > 0)
			{line.push((linkValue<<16) | (int)runWidth);}
		else
			{line.push(0);}
		texts.add(piece.toString());
		// Leftover characters continue at x 0 of the next line in the same column.
		if (k < end) {
			lineState[0] = lineState[0] + 1;
			lineState[1] = 0;
			layoutRun(buffer, justifiable, lineState,
				k, end, leftMargin, rightMargin);
			return;
		}
		// Only an unwrapped run advances x here; continuations set it in the recursion.
		lineState[1] = (int)penX;
	}

	/**
	 * Returns the index of the last space, or -1 if there is none or a
	 * character at or above U+0180 follows it.
	 */
	private int lastSpaceIndex(StringBuffer buffer) {
		// Index 0 is never returned, so a leading space does not produce an empty piece.
		for (int i = buffer.length() - 1; i > 0; i--) {
			char c = buffer.charAt(i);
			// A character at or above U+0180 after the last space makes the line break at the
			// overflowing character instead.
			if (c >= 0x180) {return -1;}
			if (c == ' ') {return i;}
		}
		return -1;
	}

	/** Shifts a group of a line's entries according to its alignment. */
	private void justify(common.IntStack lineMeta, int lineIndex,
			int start, int end) {
		// start indexes the metadata list: alignment at start, margins (left << 16 | right) at
		// start + 1.
		int margins = lineMeta.get(start + 1);
		int alignment = lineMeta.get(start);
		if (alignment == 0) {return;}
		int rightMargin = margins & 0xFFFF;
		int leftMargin = margins >>> 16;
		// Two metadata entries per run map to four line entries. Metadata [2, 6) covers runs 1 and
		// 2 at line offsets 4 and 8.
		int lastOffset = (end / 2) * 4 - 4;
		int firstOffset = (start / 2) * 4;
		common.IntStack line = (common.IntStack)lines.get(lineIndex);
		int firstX = line.get(firstOffset);
		int lastX = line.get(lastOffset);
		int lastTextIndex = line.get(lastOffset + 2);
		// Group extent runs from the first run's x to the end of the last run. That run is
		// measured from its text or, for an image, from its stored negative width.
		int extent = lastX - firstX + (lastTextIndex >= 0
			? Math.round(FontRenderer.getInstance().measureText((String)texts.get(lastTextIndex)))
			: -line.get(lastOffset + 3));
		// Free space is the column width minus the extent. Center uses half, right uses all:
		// column 0..200 with extent 120 shifts 40 or 80. Other alignments leave shift 0.
		int columnWidth = rightMargin - leftMargin;
		int shift = 0;
		switch(alignment) {
			case 1 -> {shift = (columnWidth - extent) / 2;}
			case 2 -> {shift = columnWidth - extent;}
		}
		for (int j = firstOffset; j <= lastOffset; j += 4) {
			line.set(j, line.get(j) + shift);
		}
	}

	private int charOf(int packed) {return packed >>> 16;}
	private int imageFlagOf(int packed) {return (packed>>15) & 1;}
	private int columnOf(int packed) {return (packed>>11) & 0xF;}
	private int alignmentOf(int packed) {return (packed>>8) & 7;}
	private int linkOf(int packed) {return (packed>>6) & 3;}
	private int colorOf(int packed) {return packed & 0x3F;}

	/** Returns the number of lines in this layout. */
	public int getLineCount() { return lines.size(); }

	/** Queues the text layout for rendering via the scene renderer. */
	public void render(ScriptRunner owner, int firstLine, int lineCount, int x, int y) {
		engine.SceneRenderer.addTextLayoutDraw(this, firstLine, lineCount, x, y);
		// While SceneRenderer is invoking, no owner script is kept.
		if (engine.SceneRenderer.isInvoking())
			{this.owner = null;}
		else
			{this.owner = owner;}
	}

	/** Renders a range of lines. */
	public void draw(AdaEGL20 gl, int firstLine, int lineCount, int x, int y) {
		// FontRenderer is shared and drawLine changes its color, so this layout's style is set
		// again.
		FontRenderer.getInstance().setStyle(fontSize, colorId, borderColorId, effect);
		int totalLines = lines.size();
		// The end is clamped to the number of lines, and a negative count draws through the last
		// line.
		int endLine = firstLine + lineCount;
		if (endLine > totalLines) {endLine = totalLines;}
		if (lineCount < 0) {endLine = totalLines;}
		int offsetX = (int)(x + Sprite.alignOffsetX(anchor, rightEdge));
		int offsetY;
		// The vertical direction follows the overlay pass flag, matching the per-line step in
		// drawLines.
		if (engine.SceneRenderer.isOverlayPassFlag())
			{offsetY = (int)(y + Sprite.alignOffsetY(anchor, lineSpacing * (endLine - firstLine)));}
		else
			{offsetY = (int)(y - Sprite.alignOffsetY(anchor, lineSpacing * (endLine - firstLine)));}
		// Skips the matrix push when there is no offset.
		boolean translated = (offsetX != 0 || offsetY != 0);
		if (translated) {
			gl.pushMatrix();
			gl.translate(offsetX, offsetY, 0.0f);
		}
		drawLines(gl, firstLine, endLine);
		if (translated)
			{gl.popMatrix();}
	}

	private void drawLines(AdaEGL20 gl, int firstLine, int endLine) {
		int step =
			engine.SceneRenderer.isOverlayPassFlag() ? lineSpacing : -lineSpacing;
		engine.SceneRenderer.setOwner(owner);
		// Images are drawn in a first pass inside their own matrix push. The text pass then starts
		// from the same origin and draws over them.
		if (imageSpriteName != null) {
			gl.pushMatrix();
			for (int i = firstLine; i < endLine; i++) {
				drawLine(gl, i, 1);
				gl.translate(0.0f, step, 0.0f);
			}
			gl.popMatrix();
		}
		// drawLine replaces the RGB for links; the color is restored after the text pass.
		float[] color = gl.getColor();
		for (int j = 0; j < 4; j++)
			{savedColor[j] = color[j];}
		for (int k = firstLine; k < endLine; k++) {
			drawLine(gl, k, 0);
			gl.translate(0.0f, step, 0.0f);
		}
		gl.setColor(savedColor);
	}

	/** Renders a link decoration via {@link engine.SceneRenderer#renderScene}. */
	private void drawLink(AdaEGL20 gl, String text, int x) {
		gl.pushMatrix();
		gl.translate(x, 0.0f, 0.0f);
		engine.SceneRenderer.renderScene(gl, text, linkArguments);
		gl.popMatrix();
	}

	/**
	 * Renders one line of laid-out text.
	 * @param lineIndex zero-based line index.
	 * @param pass 0: render text only; 1: render sprite images only.
	 */
	private void drawLine(AdaEGL20 gl, int lineIndex, int pass) {
		boolean decorated;
		int textIndex, linkWord, pos;
		common.IntStack line = (common.IntStack)lines.get(lineIndex);
		Sprite img = (imageSpriteName != null) ? Sprite.load(imageSpriteName) : null;
		FontRenderer font = FontRenderer.getInstance();
		for (int j = 0; j < line.size(); j += 4) {
			textIndex = line.get(j + 2);
			linkWord = line.get(j + 3);
			// Images carry a negative link word, so only text links get decorations.
			decorated = (linkWord > 0 && (linkPrefix != null || linkSuffix != null));
			if (decorated) {
				((engine.detail.Variant)linkArguments.getArrayList().get(0)).setNumber(lineIndex * 100 + j);
				((engine.detail.Variant)linkArguments.getArrayList().get(1)).assign(link);
				((engine.detail.Variant)linkArguments.getArrayList().get(2)).setNumber((linkWord>>16) - 1);
				((engine.detail.Variant)linkArguments.getArrayList().get(3)).setNumber(linkWord & 0xFFFF);
			}
			if (textIndex < 0) {
				if (pass == 0) {continue;}
				// For images the link word holds -width, so this adds half the width: x 10 and
				// width 30 give 25.
				pos = line.get(j) - (linkWord>>1);
				int halfFontSize = fontSize >> 1;
				if (!engine.SceneRenderer.isOverlayPassFlag())
					{img.drawAt(gl, -textIndex-1, pos, -halfFontSize);}
				else
					{img.drawAt(gl, -textIndex-1, pos, +halfFontSize);}
			} else {
				if (pass == 1) {continue;}
				String text = (String)texts.get(textIndex);
				int x = line.get(j);
				int colorIndex = line.get(j+1);
				font.setStyle(-1, colorIndex, -1, -1);
				if (decorated) {
					// Link text takes the RGB of its color index and keeps the current alpha.
					engine.detail.Color c = engine.EngineSettings.getColor(colorIndex);
					float[] color = gl.getColor();
					color[0] = c.red;
					color[1] = c.green;
					color[2] = c.blue;
					gl.setColor(color);
				}
				if (linkWord > 0 && linkPrefix != null) {
					drawLink(gl, linkPrefix, x);
				}
				font.drawAligned(gl, text, x, 0.0f, 0);
				if (linkWord > 0 && linkSuffix != null) {
					drawLink(gl, linkSuffix, x);
				}
			}
		}
	}
}
