/*
 * Loads a binary animation resource into parts, each holding key lists and tracks of 13-float key
 * records, and keeps loaded instances in a shared size-limited cache keyed by path. drawAt either
 * queues the animation with SceneRenderer during the opaque pass or calls drawFrame. drawFrame
 * picks each track's current key by time and moves it by linear and quadratic motion terms or a
 * cubic curve. It then draws the key's target under its own matrix: another part of this
 * animation, a named piece, or an effect sprite. prepare walks the same key records and loads
 * their resources ahead of drawing.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.IntStack;
import common.ObjectList;

import engine.detail.Cacheable;
import engine.detail.Effect;
import engine.detail.ResourceCache;

import extend.SceneElement;

import ext.Vector2;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

/**
 * Parsed sizes are added to memorySize while loading, charged to MemoryBudget, and returned to it
 * in release.
 */
public class Animation implements Cacheable {
	/**
	 * One cache is shared by every Animation, and the static block below registers it with
	 * MemoryBudget.
	 */
	static private ResourceCache	cache = new ResourceCache(256 * 1024, 512 * 1024);
	static { engine.MemoryBudget.register(cache); }

	/**
	 * Both a cache hit and a fresh load stamp loadedTime with the current frame, which keeps the
	 * instance from counting as expired this frame. A parse failure throws EngineException before
	 * anything is added to the cache.
	 */
	public static Animation load(String path) {
		// キャッシュ上にあるならばキャッシュから検索し直す
		// なければnullだろう
		Animation result = (Animation)cache.find(path);
		if (result == null) {
			result = new Animation(path);
			result.loadedTime = engine.EngineBase.getFrameCount();
			cache.add(result);
		} else {
			result.loadedTime = engine.EngineBase.getFrameCount();
		}
		return result;
	}

	public static void clearCache() {
		cache.clear();
	}

	//==========以下は通常のメソッド

	private String imageNames[], effectNames[];
	private Part parts[];
	/**
	 * Scratch record that Effect.resolveInto fills and the piece helpers read straight after, so
	 * it is reused by every piece draw and prepare call on this instance.
	 */
	private Effect pieceInfo = new Effect();

	private String path;
	private int loadedTime;	// このアニメーションが最後に参照された時刻
	private int memorySize;	// このアニメーションのサイズ

	private Animation(String path) {
		// アニメーションをロード
		try (DataInputStream din = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(path)))) {
			// The budget is checked with twice the stream's available byte count before any
			// parsing starts.
			engine.MemoryBudget.tryAllocate(din.available() * 2);
			
			int version = din.readInt();
			// Only format 0x96 is accepted; the exception thrown here becomes EngineException code
			// 1 in the catch below.
			if (version != 0x96) {
				throw new RuntimeException("Animation version error " + path);
			}
			imageNames = new String[din.readShort()];
			for (int i = 0; i < imageNames.length; i++) {
				imageNames[i] = din.readUTF();
				// Each name is costed at 64 bytes plus 2 per char, so a 10-char name adds 84.
				memorySize += (64 + imageNames[i].length() * 2);
			}
			effectNames = new String[din.readShort()];
			for (int i = 0; i < effectNames.length; i++) {
				effectNames[i] = din.readUTF();
				memorySize += (64 + effectNames[i].length() * 2);
			}
			parts = new Part[din.readShort()];
			for (int i = 0; i < parts.length; i++) {
				// Part and Track are inner classes, so their constructors add their own array
				// sizes to memorySize on top of this flat 256.
				parts[i] = new Part(din);
				// 256バイトと仮定
				memorySize += 256;
			}
			this.path = path;
			
			// This amount is handed back through MemoryBudget.free in release.
			engine.MemoryBudget.allocate(memorySize);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			// Any read or parse failure surfaces as EngineException code 1.
			throw new EngineException(1, "Don't load animation " + path);
		}
	}

	public void drawPart(IntStack stack, int part, int timeCount, boolean isFresh) {
		short[] keys = parts[part].drawKeys;
		if (keys.length < 1)
			return;
		if (parts[part].looping) {
			// Time is in hundredths of a frame, so a looping part of length 12 maps timeCount 1350
			// to 150; non-looping parts pass through unchanged.
			timeCount %= parts[part].length * 100;
		}
		SceneElement.drawCommandsScaled(stack, keys, timeCount, isFresh);
	}

	public void drawPieces(IntStack stack, int part, int timeCount) {
		short[] keys = parts[part].pieceKeys;
		if (keys.length < 1)
			return;
		// Converts to whole frames and wraps by the part length whether or not the part loops:
		// 1350 with length 12 gives frame 13 % 12 = 1.
		timeCount = (int)(timeCount * 0.01f) % parts[part].length;
		SceneElement.drawCommandsAt(stack, keys, timeCount, 5);
	}

	public void playEffect(int part, int timeCount) {
		short[] keys = parts[part].effectKeys;
		if (keys.length < 1)
			return;
		SceneElement.playSoundsAt(keys, timeCount);
	}
	
	private void preloadSounds(int part) {
		short[] keys = parts[part].effectKeys;
		// Only the odd positions hold sound ids, so keys {a, s0, b, s1} preload s0 and s1.
		for (int i = 1; i < keys.length; i += 2) {
			SoundPlayer.preload(SoundPlayer.buildWavName(keys[i]), false);
		}
	}

	private void drawNamedPiece(AdaEGL20 gl, int imageIndex, int id, int timeCount, ObjectList effectList) {
		// imageIndex is 1-based here. The resolved scene before, nested animation and scene after
		// are drawn in that order at the current origin.
		Effect.resolveInto(imageNames[imageIndex - 1], id, effectList, pieceInfo);
		if (pieceInfo.sceneBefore != null) {
			SceneRenderer.renderScene(gl, pieceInfo.sceneBefore, pieceInfo.settings);
		}
		if (pieceInfo.key != null) {
			Animation.load(pieceInfo.key).drawAt(gl, pieceInfo.id, timeCount, 0, 0, effectList);
		}
		if (pieceInfo.sceneAfter != null) {
			SceneRenderer.renderScene(gl, pieceInfo.sceneAfter, pieceInfo.settings);			
		}
	}
	
	private void drawEffectPiece(AdaEGL20 gl, int effectIndex, int id, ObjectList effectList) {
		// effectIndex is 0-based, and the sprite is drawn with no time value.
		Effect.resolveInto(effectNames[effectIndex], id, effectList, pieceInfo);
		if (pieceInfo.sceneBefore != null) {
			SceneRenderer.renderScene(gl, pieceInfo.sceneBefore, pieceInfo.settings);
		}
		if (pieceInfo.key != null) {
			Sprite.load(pieceInfo.key).drawAt(gl, pieceInfo.id, 0, 0);
		}
		if (pieceInfo.sceneAfter != null) {
			SceneRenderer.renderScene(gl, pieceInfo.sceneAfter, pieceInfo.settings);			
		}
	}

	/** アニメーションを描画する
	 * @param part は描画したい部品IDを指定
	 * @param timeCount は描画時刻(1つのコマを100として指定)
	 */
	public void drawAt(AdaEGL20 gl, int part, int timeCount, float x, float y, ObjectList effectList) {
		// The matrix is only pushed for a nonzero offset, and popped under the same test.
		boolean moved = (x != 0 || y != 0);
		if (moved) {
			gl.pushMatrix();
			gl.translate(x, y, 0);
		}
		if (SceneRenderer.isOpaquePassFlag()) {
			// During the opaque pass nothing is drawn now; SceneRenderer holds the arguments for a
			// later drawFrame.
			SceneRenderer.addAnimationRender(gl, this, part, timeCount, effectList);
		} else {
			drawFrame(gl, part, timeCount, effectList);
		}
		if (moved) gl.popMatrix();
	}
	
	public void drawFrame(AdaEGL20 gl, int part, int timeCount, ObjectList effectList) {
		// 加算合成中でないなら設定する
		boolean saveBlend = (!gl.isAddBlend() && parts[part].addBlend); 
		if (saveBlend) gl.setAddBlend(true);
		
		float count = timeCount * 0.01f;
		// トラックループ
		int t = (int)count;
		// t is the whole frame and offset the fraction plus 0.0001: timeCount 250 gives t 2 and
		// offset 0.5001, timeCount 200 gives offset 0.0001.
		float offset = count - (t - 0.0001f);

		// トラックを描画品質設定で多重度を変化させる
		int quality = engine.EngineSettings.getInt("Quality");
		Track[] tracks = parts[part].tracks;
		// Tracks are walked from last to first, which sets their draw order.
		for (int i = tracks.length - 1; i >= 0; i--) {
			/*	品質が設定されている場合、設定による品質が満たされない時、描画しない
			 *
			 *	対象の品質に満たないときには、その品質より条件を満たさない品質があるため、
			 *	条件を満たさないことの考慮は必要がなく、そうわかった瞬間に次の処理へ飛ぶだけでよい
			 *
			 */
			if (tracks[i].quality > quality) continue;

			int animationLength = tracks[i].frameCount - 1;
			// loopingでない限りは、animationLengthはキー(フレーム)数ではなくアニメーションの終端
			int animationTime = (parts[part].looping && animationLength > 0) ? t % animationLength : Math.min(t, animationLength);

			// Each key record is 13 floats: start frame, type, name index, id, left, top, width, height,
			// angle, alpha, motion loop, motion index and curve index.
			int index = SceneElement.findKeyIndex(tracks[i].keyData, animationTime, 13);
			// A negative index means the track has no key for this time and draws nothing.
			if (index < 0) continue;
			float[] keyData = tracks[i].keyData;
			int key = (int)keyData[index + 0];
			int type = (int)keyData[index + 1];
			int nameIndex = (int)keyData[index + 2];
			int id = (int)keyData[index + 3];
			if (type < 0) continue;
			// 動き左
			float left = keyData[index + 4];
			// 動き上
			float top = keyData[index + 5];

			// 大きさ横
			float width = keyData[index + 6];
			// 大きさ縦
			float height = keyData[index + 7];

			// 動き角度
			float angle = keyData[index + 8];
			// 動き不透明度
			float alpha = keyData[index + 9];
			// 動きループ
			int motionLoop = (int)keyData[index + 10];

			// 動きキーの見る番地
			int motionKey = (int)keyData[index + 11];
			// 動きキーの見る元になるカーブの番地
			int motionBase = (int)keyData[index + 12];
			// Frames elapsed since the key started, including the sub-frame fraction.
			float tick = (animationTime - key + offset);

			// 再生用(常時)パラメータ設定
			if (motionKey >= 0) {
				float[] trackMotion = tracks[i].transformData; 
				float tick2 = tick * tick * 0.5f;
				// エフェクトカーブ再生
				if (tracks[i].active && motionBase >= 0) {
					float[] curve = tracks[i].curveData;
					short[] velocityCurve = tracks[i].indexData;
					float degreeX;
					degreeX = 0;
					{
						// curve[motionBase] is the start of this key's samples in indexData. When
						// it is negative, degreeX stays 0 and evalCurve returns left and top
						// unchanged.
						int velocityIndexFrame = (int)curve[motionBase];
						if (velocityIndexFrame >= 0) {
							float vx = velocityCurve[velocityIndexFrame + (int)tick];
							// 線形補間を行う
							if (offset > 0 && velocityIndexFrame + (int)tick + 1 < velocityCurve.length && velocityCurve[velocityIndexFrame + (int)tick + 1] > vx) {
								// 次の値が存在する
								vx += (velocityCurve[velocityIndexFrame + (int)tick + 1] - vx) * offset;
							}
							// Multiplying by 1/32767 maps a short sample to about -1..1 as the
							// curve parameter.
							degreeX = vx * 0.00003051851f;
						}
					}
					evalCurve(curve, motionBase + 1, left, top, scratchVector, degreeX);
					left = scratchVector.x;
					top  = scratchVector.y;
				} else {
					// 動き左
					if (trackMotion[motionKey + 0] != 0) left += trackMotion[motionKey + 0] * tick;
					if (trackMotion[motionKey + 1] != 0) left += trackMotion[motionKey + 1] * tick2;
					// 動き上
					if (trackMotion[motionKey + 2] != 0) top += trackMotion[motionKey + 2] * tick;
					if (trackMotion[motionKey + 3] != 0) top += trackMotion[motionKey + 3] * tick2;
				}
				// 動き角度
				if (trackMotion[motionKey + 8] != 0) angle += trackMotion[motionKey + 8] * tick;
				if (trackMotion[motionKey + 9] != 0) angle += trackMotion[motionKey + 9] * tick2;
				// スケール
				if (trackMotion[motionKey + 4] != 0) width += trackMotion[motionKey + 4] * tick;
				if (trackMotion[motionKey + 5] != 0) width += trackMotion[motionKey + 5] * tick2;
				if (trackMotion[motionKey + 6] != 0) height += trackMotion[motionKey + 6] * tick;
				if (trackMotion[motionKey + 7] != 0) height += trackMotion[motionKey + 7] * tick2;
				// 不透明度
				if (trackMotion[motionKey + 10] != 0) alpha += trackMotion[motionKey + 10] * tick;
				if (trackMotion[motionKey + 11] != 0) alpha += trackMotion[motionKey + 11] * tick2;
			}
			// 不透明度
			float[] color = null;
			// 不透明度
			float bak = 0;
			// The alpha checks below come before pushMatrix, so a skipped key leaves the matrix
			// stack balanced.
			color = gl.getColor();
			bak = color[3];
			if (alpha < 0.01f) continue; // 不透明度が0なので描画しない
			if (bak < 0.01f) continue; // 不透明度が0なので描画しない
			if (alpha < 1.0f) {
				// Key alpha multiplies the current colour alpha, and the saved value is restored
				// after drawing.
				color[3] *= alpha;
				gl.setColor(color);
			}
			gl.pushMatrix();
			if (left != 0 || top != 0) {
				gl.translate(left, top, 0);
			}
			if (angle != 0) {
				gl.rotate(angle, 0, 0, 1);
			}
			if (width != 1 || height != 1) {
				gl.scale(width, height, 1);
			}

			// 時間＝絶対時間－開始時間＋設定時間＋再生コマ（0〜0.99)
			int absoluteTime = 0;
			if (parts[part].looping && animationLength > 0) {
				// ループ動作設定かつ動作時間が0より大きい
				absoluteTime = animationTime;
			} else {
				// 非ループ、あるいは動作時間が0以下（数式計算違いを排除）
				absoluteTime = t;
			}
			// Child time is in hundredths of a frame: t 6, key 3, motionLoop 0 and offset 0.5001
			// give (int)350.01 = 350.
			absoluteTime = (int)((absoluteTime - key + motionLoop + offset)	* 100);

			// Any other type draws nothing, though the transform is still pushed and popped.
			switch (type) {
			case 0 /* keyTypeAnimation */ :
				// For an animation key, id is a part index of this same animation, so drawing
				// recurses into drawFrame.
				drawFrame(gl, id, absoluteTime, effectList);
				break;
			case 1 /* keyTypePiece */ :
				// nameIndex indexes imageNames from 1, while effect pieces index effectNames from 0.
				drawNamedPiece(gl, nameIndex, id, absoluteTime, effectList);
				break;
			case 2 /* keyTypeEffectPiece */ :
				drawEffectPiece(gl, nameIndex, id, effectList);
				break;
			}
			if (alpha < 1.0f) {
				color[3] = bak;
				gl.setColor(color);
			}
			gl.popMatrix();
		}
				
		if (saveBlend) gl.setAddBlend(false);
	}

	/**
	 * Shared by every instance: evalCurve writes it and drawFrame reads it straight afterwards.
	 */
	static private Vector2 scratchVector = new Vector2(); 

	/**
	 * 引数の配列から3次多項式の曲線を計算する。
	 * キーとなるindexであるscaleIndexから先の3つの配列をx,yの順として、
	 * その曲線を計算する
	 * @param curve 整理された配列
	 * @param scaleIndex 配列のindex。内容はx1,x2,x3,y1,y2,y3の順であることが期待されている
	 * @param left x0の絶対値。scaleが0.0のとき、leftがx軸の値である
	 * @param top y0の絶対値。scaleが0.0のとき、topがy軸の値である
	 * @param scale 1乗、自乗、3乗して掛け算されて、曲線の値を計算する。ただし、scaleが0.0のとき、x0とy0の値のみになる
	 * @param output x,y を格納する
	 */
	private void evalCurve(float[] curve, int scaleIndex, float left, float top, Vector2 output, float scale) {
		float scale2 = scale * scale;
		float scale3 = scale2 * scale;
		// ベクトル座標だけ計算で行う
		output.x = curve[scaleIndex + 2] * scale3 + curve[scaleIndex + 1] * scale2 + curve[scaleIndex + 0] * scale + left;
		output.y = curve[scaleIndex + 5] * scale3 + curve[scaleIndex + 4] * scale2 + curve[scaleIndex + 3] * scale + top;
	}

	//	すべてのキーのリソースをロードするための特殊動作モード
	public void prepare(AdaEGL20 gl, int part, ObjectList effectList) {
		int quality = engine.EngineSettings.getInt("Quality");
		for (int index = 0; index < parts.length; index++) {
			if (part == index || part == -1) {
				Track[] track = parts[index].tracks;
				for (int i = 0; i < track.length; i++) {
					if (track[i].quality <= quality) {
						prepareTrack(gl, track[i].keyData, effectList);
					}
				}
				preloadSounds(index);
			}
		}
	}

	private void prepareTrack(AdaEGL20 gl, float[] keyData, ObjectList effectList) {
		// The stride of 13 matches the key record layout drawFrame reads.
		for (int index = 0; index < keyData.length; index += 13) {
			int type = (int)keyData[index + 1];
			int nameIndex = (int)keyData[index + 2];
			int id = (int)keyData[index + 3];

			if (type < 0) continue;
			switch (type) {
			case 0 /* keyTypeAnimation */ :
				// An animation key names a part of this animation, so it prepares that part by
				// recursion.
				prepare(gl, id, effectList);
				break;
			case 1 /* keyTypePiece */ :
				Effect.resolveInto(imageNames[nameIndex - 1], id, effectList, pieceInfo);
				if (pieceInfo.key != null) {
					Animation.load(pieceInfo.key).prepare(gl, pieceInfo.id, effectList);
				}
				break;
			case 2 /* keyTypeEffectPiece */ :
				Effect.resolveInto(effectNames[nameIndex], id, effectList, pieceInfo);
				if (pieceInfo.key != null) {
					Sprite.load(pieceInfo.key).prepare(gl);
				}
				break;
			}
		}
	}

	// ////////////////////////////////////////////
	// Cacheableの動作定義
	// ////////////////////////////////////////////

	/**
	 * このインスタンスが不要になったか？
	 */
	@Override
	public boolean isExpired() {
		// Expired once a frame passes with no load() call for this path.
		return loadedTime < EngineBase.getFrameCount();
	}

	/**  * このインスタンスが使用するバイト数	 */
	@Override
	public int getSize() {
		return memorySize;
	}

	/**  * このインスタンスが保持するデータを解放する  */
	@Override
	public void release() {
		// このオブジェクトの開放を行う
		effectNames = null;
		imageNames = null;
		parts = null;
		engine.MemoryBudget.free(memorySize);
		memorySize = 0;
	}

	/** * このインスタンスが同じかどうか？ */
	@Override
	public boolean equals(Object o) {
		// Matches the path String itself; any other argument is not equal.
		return this.path.equals(o);
	}

	//==========Trackクラス
	private final class Track {
		public boolean active;
		public int frameCount;
		public float[] keyData;
		public float[] transformData;
		public float[] curveData;
		public short[] indexData;
		public int quality;

		public Track(DataInputStream din) throws Exception {
			active = (din.readBoolean());
			frameCount = din.readShort();
			// The stored count is in key records, each 13 floats.
			keyData = new float[din.readShort() * 13];
			memorySize += keyData.length * 4;
			for (int i = 0; i < keyData.length; i++)
				keyData[i] = din.readFloat();
			transformData = new float[din.readShort()];
			memorySize += transformData.length * 4;
			for (int i = 0; i < transformData.length; i++)
				transformData[i] = din.readFloat();
			curveData = new float[din.readShort()];
			memorySize += curveData.length * 4;
			for (int i = 0; i < curveData.length; i++)
				curveData[i] = din.readFloat();
			indexData = new short[din.readShort()];
			memorySize += indexData.length * 2;
			for (int i = 0; i < indexData.length; i++)
				indexData[i] = din.readShort();
			quality = din.readByte();
		}
	}

	//==========Partクラス
	private final class Part {
		public boolean looping;
		public int length;
		public boolean addBlend;
		public Track[] tracks;
		public short[] drawKeys;
		public short[] effectKeys;
		public short[] pieceKeys;
		
		public Part(DataInputStream din) throws Exception {
			short c = din.readShort(); // keyList数
			memorySize += c * 2;
			drawKeys = new short[c];
			for (int i = 0; i < c; i++) {
				drawKeys[i] = din.readShort();
			}
			c = din.readShort(); // keyList数
			memorySize += c * 2;
			effectKeys = new short[c];
			for (int i = 0; i < c; i++) {
				effectKeys[i] = din.readShort();
			}
			c = din.readShort(); // keyList数
			memorySize += c * 2;
			pieceKeys = new short[c];
			for (int i = 0; i < c; i++) {
				pieceKeys[i] = din.readShort();
			}
			tracks = new Track[din.readShort()];
			for (int i = 0; i < tracks.length; i++) {
				tracks[i] = new Track(din);
			}
			looping = (din.readBoolean());
			length = din.readShort();
			addBlend = (din.readBoolean());
		}
	}
	
	//partの長さを返す
	public int getLength(int part) {
		// Length in whole frames; drawPart scales it by 100 to match its time units.
		return parts[part].length;
	}
	//partのループ設定を返す
	public boolean isLooping(int part) {
		return parts[part].looping;
	}
}
