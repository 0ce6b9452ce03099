/*
 * Parses a binary composite file into tables of resource names and a list of actions, and keeps
 * each parsed composite in a shared static cache keyed by path. Each action holds channels of
 * 17-float key records. drawAction picks each channel's record for the current step, adds velocity
 * and acceleration drift or a cubic curve to the key's transform, and dispatches to nested
 * actions, other composites, models, animations, sprites or particle emitters. Frames are in
 * hundredths of a step: frame 250 is step 2 with fraction 0.5. The temp vectors and the
 * per-instance resolved Effect are scratch state that each resolve or curve evaluation overwrites.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.BufferUtil;
import common.IntStack;
import common.ObjectList;

import engine.detail.Cacheable;
import engine.detail.Effect;
import engine.detail.ResourceCache;
import engine.detail.ShaderRenderer;

import extend.Camera;
import extend.SceneElement;

import ext.Vector3;

public class Composite implements Cacheable {

	/**
	 * A cache hit and a miss both stamp lastUsed with the current frame count, so isExpired stays
	 * false for the rest of that frame.
	 */
	public static Composite load(String filename) {
		Composite composite = (Composite) cache.find(filename);
		if (composite == null) {
			composite = new Composite(filename);
			composite.lastUsed = EngineBase.getFrameCount();
			cache.add(composite);
		} else {
			composite.lastUsed = EngineBase.getFrameCount();
		}
		return composite;
	}

	public static void clearCache() {
		cache.clear();
	}

	/**
	 * The file layout is the int 100, then the image, model, effect and particle name tables (each
	 * a short count followed by UTF strings), then a short count of actions. memorySize grows by
	 * 64 plus 2 per character for each name and 256 per action. The Action and Channel
	 * constructors add their array bytes to the same field.
	 */
	private Composite(String filename) {
		try (java.io.DataInputStream input = new java.io.DataInputStream(new java.io.BufferedInputStream(AdaResource.getResourceContent(filename)))) {
			MemoryBudget.tryAllocate(2 * input.available());
			// Files must start with the int 100; anything else ends up as the EngineException
			// below.
			if (input.readInt() != 100)
				throw new RuntimeException();
			// Counts are read as signed shorts, so a stored count above 32767 becomes negative,
			// the array creation throws, and loading ends in the EngineException.
			imageNames = new String[input.readShort()];
			for (int i = 0; i < imageNames.length; i++) {
				imageNames[i] = input.readUTF();
				memorySize += 64 + 2 * imageNames[i].length();
			}
			modelNames = new String[input.readShort()];
			for (int i = 0; i < modelNames.length; i++) {
				modelNames[i] = input.readUTF();
				memorySize += 64 + 2 * modelNames[i].length();
			}
			effectNames = new String[input.readShort()];
			for (int i = 0; i < effectNames.length; i++) {
				effectNames[i] = input.readUTF();
				memorySize += 64 + 2 * effectNames[i].length();
			}
			particleNames = new String[input.readShort()];
			for (int i = 0; i < particleNames.length; i++) {
				particleNames[i] = input.readUTF();
				memorySize += 64 + 2 * particleNames[i].length();
			}
			actions = new Action[input.readShort()];
			for (int i = 0; i < actions.length; i++) {
				// Action is an inner class, so its constructor reads the next bytes of this same
				// stream and adds its own array sizes to this composite's memorySize.
				actions[i] = new Action(input);
				memorySize += 256;
			}
			path = filename;
			// The budget is charged only after the whole file has parsed, so a failed load never
			// reaches this allocate call.
			MemoryBudget.allocate(memorySize);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new EngineException(1, "Don't load composite " + filename);
		}
	}

	/**
	 * Only looping actions wrap the frame, using a period of 100 times loopLength: with loopLength
	 * 3, frame 450 becomes 150.
	 */
	public void drawTrack(IntStack buffer, int index, int frame, boolean isFresh) {
		Action action = actions[index];
		short[] commands = action.drawKeys;

		if (commands.length < 1)
			return;

		if (action.looping)
			frame = frame % (100 * action.loopLength);

		SceneElement.drawCommandsScaled(buffer, commands, frame, isFresh);
	}

	/**
	 * The frame becomes whole steps and then always wraps by loopLength, whether or not the action
	 * loops: frame 450 with loopLength 3 gives step 4 % 3 = 1.
	 */
	public void drawPieces(IntStack buffer, int index, int frame) {
		Action action = actions[index];
		short[] commands = action.pieceKeys;

		if (commands.length < 1)
			return;

		frame = (int) (0.01f * frame) % action.loopLength;

		SceneElement.drawCommandsAt(buffer, commands, frame, 7);
	}

	/**
	 * Reads nine coefficients from pos as linear, quadratic and cubic terms for x, then y, then z.
	 * The constant term comes from the offsets, so a distance of 0 yields exactly the offsets.
	 */
	private void evaluateCubicAt(float[] coeffs, int pos, float offX, float offY, float offZ, Vector3 dest, float distance) {
		float d2 = distance * distance;
		float d3 = d2 * distance;

		dest.x = coeffs[pos + 2] * d3 + coeffs[pos + 1] * d2 + coeffs[pos + 0] * distance + offX;
		dest.y = coeffs[pos + 5] * d3 + coeffs[pos + 4] * d2 + coeffs[pos + 3] * distance + offY;
		dest.z = coeffs[pos + 8] * d3 + coeffs[pos + 7] * d2 + coeffs[pos + 6] * distance + offZ;
	}

	/**
	 * Reads a 12-float block whose first three floats are the constant x, y, z terms. The nine
	 * coefficients that follow use the same order as in evaluateCubicAt; pos is advanced by 3
	 * inside the first expression.
	 */
	private void evaluateCubic(float[] coeffs, int pos, Vector3 dest, float distance) {
		float d2 = distance * distance;
		float d3 = d2 * distance;

		dest.x = coeffs[(pos += 3) + 2] * d3 + coeffs[pos + 1] * d2 + coeffs[pos + 0] * distance + coeffs[pos - 3];
		dest.y = coeffs[pos + 5] * d3 + coeffs[pos + 4] * d2 + coeffs[pos + 3] * distance + coeffs[pos - 2];
		dest.z = coeffs[pos + 8] * d3 + coeffs[pos + 7] * d2 + coeffs[pos + 6] * distance + coeffs[pos - 1];
	}

	/**
	 * Positions the camera from the action's camera keyframes. It finds the keyframe for the
	 * current step, turns the pair data into distances along two cubic curves, and evaluates the
	 * eye and center curves. fov and the clip planes are constant for the action.
	 */
	public void applyTransform(Camera camera, int index, int frame) {
		Action action = actions[index];
		float[] keys = action.cameraKeys;

		if (keys == null || keys.length < 1)
			return;

		float time = 0.01f * frame;
		int whole = (int) time;
		float fraction = time - whole;
		int key = -1;

		// each keyframe is 26 floats: frame, pair offset, then two cubic curves of 12 floats
		for (int i = 0; i < keys.length; i += 26) {
			if (keys[i] >= whole) {
				// With keyframes at steps 0 and 10 and whole 4, the record at 10 is the first one
				// at or past 4. It is later than 4, so the previous record at offset 0 is used.
				key = keys[i] > whole ? i - 26 : i;
				break;
			}
		}

		if (key < 0) {
			// A time past every keyframe start holds the last keyframe.
			key = keys.length - 26;
		}

		// whole becomes the number of steps since the chosen keyframe began, which indexes into
		// pairs below.
		whole -= (int) keys[key + 0];
		float eyeDistance = 0;
		float centerDistance = 0;
		// A negative offset means the keyframe has no pair data. Both distances stay 0, so the
		// camera sits at the constant terms of the two curves.
		int ofs = (int) keys[key + 1];

		if (ofs >= 0) {
			// pairs holds two shorts per whole step after the keyframe start: with offset 10 and
			// whole 3, eyeDistance and centerDistance come from entries 16 and 17.
			eyeDistance = action.pairs[ofs += whole << 1];
			centerDistance = action.pairs[ofs + 1];
			// Interpolation toward the next pair happens only while the eye distance is rising; a
			// falling or equal next value holds the current pair for the whole step.
			if (fraction > 0 && (ofs + 2) < action.pairs.length && action.pairs[ofs + 2] > eyeDistance) {
				eyeDistance += (action.pairs[ofs + 2] - eyeDistance) * fraction;
				centerDistance += (action.pairs[ofs + 3] - centerDistance) * fraction;
			}
			// Multiplying by 3.051851e-05 maps the short value 32767 to about 1.0.
			eyeDistance *= 3.051851e-05f;
			centerDistance *= 3.051851e-05f;
		}

		// Each keyframe holds the eye curve at offset 2 and the center curve at offset 14, with 12
		// floats each.
		evaluateCubic(keys, key + 2, tempPosition, eyeDistance);
		evaluateCubic(keys, key + 14, tempCenter, centerDistance);
		camera.setLookAt(tempPosition.x, tempPosition.y, tempPosition.z, tempCenter.x, tempCenter.y, tempCenter.z);
		camera.setFov(action.fov);
		camera.setClipPlanes(action.nearClip, action.farClip);
	}

	public void playEffect(int index, int frame) {
		Action action = actions[index];

		if (action.effectKeys.length < 1)
			return;

		SceneElement.playSoundsAt(action.effectKeys, frame);
	}

	/**
	 * Called from prepare for one action or for every action.
	 */
	private void preloadSounds(int index) {
		short[] effectKeys = actions[index].effectKeys;

		// effectKeys holds pairs; the second entry of each is passed to buildWavName.
		for (int i = 1; i < effectKeys.length; i += 2) {
			SoundPlayer.preload(SoundPlayer.buildWavName(effectKeys[i]), false);
		}
	}

	/**
	 * Image indices are 1-based here, unlike the model, effect and particle tables. The resolved
	 * key names another Composite, loaded through the same cache, whose action resolved.id is
	 * drawn with this frame.
	 */
	private void drawImagePart(AdaEGL20 gl, int fileIndex, int partIndex, int frame, ObjectList effectList) {
		Effect.resolveInto(imageNames[fileIndex - 1], partIndex, effectList, resolved);

		if (resolved.sceneBefore != null) {
			SceneRenderer.renderScene(gl, resolved.sceneBefore, resolved.settings);
		}

		if (resolved.key != null) {
			Composite image = load(resolved.key);
			image.drawAction(gl, resolved.id, frame, effectList);
		}

		if (resolved.sceneAfter != null) {
			SceneRenderer.renderScene(gl, resolved.sceneAfter, resolved.settings);
		}
	}

	/**
	 * Both parts come from the same model file. The first resolve supplies the model path, the
	 * part id and the scene drawn before; the second resolve supplies the other id and the scene
	 * drawn after.
	 */
	private void drawBlendedModel(AdaEGL20 gl, int fileIndex, int firstPart, int frame, int secondPart, float blendWeight, ObjectList effectList) {
		Effect.resolveInto(modelNames[fileIndex], firstPart, effectList, resolved);

		if (resolved.sceneBefore != null) {
			SceneRenderer.renderScene(gl, resolved.sceneBefore, resolved.settings);
		}

		if (resolved.key != null) {
			// The path and id must be copied now, because the second resolveInto below overwrites
			// resolved.
			String tempPath = resolved.key;
			int tempId = resolved.id;

			Effect.resolveInto(modelNames[fileIndex], secondPart, effectList, resolved);
			ResourceModule model = ResourceModule.obtain(tempPath);
			// The second part is drawn with the complement weight: blendWeight 0.3 gives 0.7.
			model.drawBlended(gl, tempId, frame, resolved.id, 0, 1 - blendWeight, effectList);
		}

		if (resolved.sceneAfter != null) {
			SceneRenderer.renderScene(gl, resolved.sceneAfter, resolved.settings);
		}
	}

	private void drawModelPart(AdaEGL20 gl, int fileIndex, int partIndex, int frame, ObjectList effectList) {
		Effect.resolveInto(modelNames[fileIndex], partIndex, effectList, resolved);

		if (resolved.sceneBefore != null) {
			SceneRenderer.renderScene(gl, resolved.sceneBefore, resolved.settings);
		}

		if (resolved.key != null) {
			ResourceModule model = ResourceModule.obtain(resolved.key);

			// Only a model with a skeleton uses the frame; a model without one draws its static
			// mesh.
			if (model.getSkeletonName() != null) {
				model.drawPosed(gl, resolved.id, frame, effectList);
			} else {
				model.drawMesh(gl, effectList);
			}
		}

		if (resolved.sceneAfter != null) {
			SceneRenderer.renderScene(gl, resolved.sceneAfter, resolved.settings);
		}
	}

	private void drawEffectPart(AdaEGL20 gl, int fileIndex, int partIndex, int frame, ObjectList effectList) {
		Effect.resolveInto(effectNames[fileIndex], partIndex, effectList, resolved);

		if (resolved.sceneBefore != null) {
			SceneRenderer.renderScene(gl, resolved.sceneBefore, resolved.settings);
		}

		if (resolved.key != null) {
			Animation animation = Animation.load(resolved.key);
			animation.drawAt(gl, resolved.id, frame, 0, 0, effectList);
		}

		if (resolved.sceneAfter != null) {
			SceneRenderer.renderScene(gl, resolved.sceneAfter, resolved.settings);
		}
	}

	/**
	 * The sprite is drawn without a frame, so this part does not change over time.
	 */
	private void drawParticlePart(AdaEGL20 gl, int fileIndex, int partIndex, ObjectList effectList) {
		Effect.resolveInto(particleNames[fileIndex], partIndex, effectList, resolved);

		if (resolved.sceneBefore != null) {
			SceneRenderer.renderScene(gl, resolved.sceneBefore, resolved.settings);
		}

		if (resolved.key != null) {
			Sprite sprite = Sprite.load(resolved.key);
			sprite.drawAt(gl, resolved.id, 0, 0);
		}

		if (resolved.sceneAfter != null) {
			SceneRenderer.renderScene(gl, resolved.sceneAfter, resolved.settings);
		}
	}

	private void drawEffect(AdaEGL20 gl, int index, int frame) {
		// The default id must be set before getDefaultEmitter reads it. It is cleared again before
		// the emitter draws.
		ParticleEmitter.setDefaultId(index);
		ParticleEmitter emitter = ParticleEmitter.getDefaultEmitter();
		ParticleEmitter.clearDefault();

		emitter.drawAt(gl, frame, 0, 0, 0);
	}

	/**
	 * A billboard action (blendMode above 0) also gets a push/pop pair, even at the origin.
	 */
	public void drawAt(AdaEGL20 gl, int index, int frame, float x, float y, float z, ObjectList effectList) {
		boolean moved = x != 0 || y != 0 || z != 0;
		if (!moved && actions[index].blendMode > 0) {
			moved = true;
		}

		if (moved) {
			gl.pushMatrix();
			gl.translate(x, y, z);
		}

		drawAction(gl, index, frame, effectList);

		if (moved) {
			gl.popMatrix();
		}
	}

	public void drawAction(AdaEGL20 gl, int index, int frame, ObjectList effectList) {
		// Additive blending is switched on only if it was off, and only then switched off at the
		// end. An additive action nested inside another therefore leaves the outer state alone.
		boolean additive = !gl.isAddBlend() && actions[index].additive;

		if (additive) {
			gl.setAddBlend(true);
		}

		if (actions[index].blendMode > 0) {
			// blendMode 1 passes true as the first flag; any higher mode passes false.
			BufferUtil.applyBillboard(gl, actions[index].blendMode == 1, true);
		}

		int sortLevel = actions[index].sortLevel;

		if (sortLevel != 0) {
			// A non-zero sort level is pushed here and popped after every channel has drawn.
			SceneRenderer.pushStack(sortLevel);
		}

		if (actions[index].topRender) {
			gl.setTopRender(true);
		}

		float time = 0.01f * frame;
		float ox = actions[index].offsetX;
		float oy = actions[index].offsetY;

		if (ox != 0 || oy != 0) {
			// The offsets scroll with time and wrap at 1: offsetX 0.25 at frame 600 gives 0.25 * 6
			// % 1 = 0.5.
			ox = ox * time % 1f;
			oy = oy * time % 1f;
			ShaderRenderer.setParticleScale(gl, ox, oy);
		}

		int whole = (int) time;
		float fraction = time - whole;
		// Channels whose quality is above this setting are skipped, here and in prepare.
		int quality = EngineSettings.getInt("Quality");

		for (int i = 0, type, fileIndex, step, lastStep, partIndex, h; i < actions[index].channels.length; i++)
			if (actions[index].channels[i].quality <= quality) {
				lastStep = actions[index].channels[i].count - 1;
				// lastStep is the last key step. Looping wraps with lastStep as the period, and otherwise
				// clamps: with count 5 and whole 7, step is 3 when looping and 4 when not. A count of
				// 1 gives lastStep 0 and always step 0.
				step = actions[index].looping && lastStep > 0 ? whole % lastStep : Math.min(whole, lastStep);

				// Searches the 17-float records for the key of this step. A negative result means
				// the channel has nothing at this step.
				int pos = SceneElement.findKeyIndex(actions[index].channels[i].keys, step, 17);

				if (pos < 0)
					continue;

				// Each record holds, in order: start step, type, file index, part index,
				// translation, scale, rotation, opacity, frame shift, tangent offset and curve
				// offset.
				int start = (int) actions[index].channels[i].keys[pos + 0];
				type = (int) actions[index].channels[i].keys[pos + 1];
				fileIndex = (int) actions[index].channels[i].keys[pos + 2];
				partIndex = (int) actions[index].channels[i].keys[pos + 3];

				// A negative type marks an empty key: nothing is drawn and nothing is pushed.
				if (type < 0)
					continue;

				float tx = actions[index].channels[i].keys[pos + 4];
				float ty = actions[index].channels[i].keys[pos + 5];
				float tz = actions[index].channels[i].keys[pos + 6];
				float sx = actions[index].channels[i].keys[pos + 7];
				float sy = actions[index].channels[i].keys[pos + 8];
				float sz = actions[index].channels[i].keys[pos + 9];
				float rx = actions[index].channels[i].keys[pos + 10];
				float ry = actions[index].channels[i].keys[pos + 11];
				float rz = actions[index].channels[i].keys[pos + 12];
				float opacity = actions[index].channels[i].keys[pos + 13];
				float blendWeight = 0;
				int secondPart = 0;
				int frameShift = (int) actions[index].channels[i].keys[pos + 14];
				int key = (int) actions[index].channels[i].keys[pos + 15];
				int cubic = (int) actions[index].channels[i].keys[pos + 16];
				// elapsed counts steps since the key began, plus the fraction: start 2, step 4 and
				// fraction 0.5 give 2.5.
				float elapsed = step - start + fraction;

				// A non-negative key is an offset into tangents, where each property has a
				// velocity and an acceleration term. The added amount is v * elapsed + a *
				// elapsed² / 2: v 2, a 4 and elapsed 1.5 add 3 + 4.5 = 7.5.
				if (key >= 0) {
					float[] data = actions[index].channels[i].tangents;
					float halfSq = elapsed * elapsed * 5e-1f;

					// The curve replaces only the translation drift. Rotation, scale, opacity and
					// blend weight still use the tangent terms below.
					if (actions[index].channels[i].enabled && cubic >= 0) {
						float curveDistance = 0;
						float[] coeffs = actions[index].channels[i].values;
						short[] velocityCurve = actions[index].channels[i].indexes;

						// values[cubic] is a start index into the per-step distance table, or
						// negative. A negative index leaves the distance at 0, which puts the part
						// at the key's own translation.
						if ((h = (int) coeffs[cubic]) >= 0) {
							curveDistance = velocityCurve[h += (int) elapsed];
							if (fraction > 0 && h + 1 < velocityCurve.length && velocityCurve[h + 1] > curveDistance) {
								curveDistance += (velocityCurve[h + 1] - curveDistance) * fraction;
							}
							// Same short-to-float scale as the camera distances.
							curveDistance *= 3.051851e-05f;
						}

						evaluateCubicAt(coeffs, cubic + 1, tx, ty, tz, tempPosition, curveDistance);
						tx = tempPosition.x;
						ty = tempPosition.y;
						tz = tempPosition.z;
					} else {
						if (data[key + 0] != 0) {
							tx += data[key + 0] * elapsed;
						}
						if (data[key + 1] != 0) {
							tx += data[key + 1] * halfSq;
						}
						if (data[key + 2] != 0) {
							ty += data[key + 2] * elapsed;
						}
						if (data[key + 3] != 0) {
							ty += data[key + 3] * halfSq;
						}
						if (data[key + 4] != 0) {
							tz += data[key + 4] * elapsed;
						}
						if (data[key + 5] != 0) {
							tz += data[key + 5] * halfSq;
						}
					}

					// Tangent slots 12 to 17 hold rotation, 6 to 11 hold scale, and 18 to 19 hold
					// opacity.
					if (data[key + 12] != 0) {
						rx += data[key + 12] * elapsed;
					}
					if (data[key + 13] != 0) {
						rx += data[key + 13] * halfSq;
					}
					if (data[key + 14] != 0) {
						ry += data[key + 14] * elapsed;
					}
					if (data[key + 15] != 0) {
						ry += data[key + 15] * halfSq;
					}
					if (data[key + 16] != 0) {
						rz += data[key + 16] * elapsed;
					}
					if (data[key + 17] != 0) {
						rz += data[key + 17] * halfSq;
					}
					if (data[key + 6] != 0) {
						sx += data[key + 6] * elapsed;
					}
					if (data[key + 7] != 0) {
						sx += data[key + 7] * halfSq;
					}
					if (data[key + 8] != 0) {
						sy += data[key + 8] * elapsed;
					}
					if (data[key + 9] != 0) {
						sy += data[key + 9] * halfSq;
					}
					if (data[key + 10] != 0) {
						sz += data[key + 10] * elapsed;
					}
					if (data[key + 11] != 0) {
						sz += data[key + 11] * halfSq;
					}
					if (data[key + 18] != 0) {
						opacity += data[key + 18] * elapsed;
					}
					if (data[key + 19] != 0) {
						opacity += data[key + 19] * halfSq;
					}

					// Blend weight and the second part index exist only for model channels; for
					// others blendWeight stays 0 and the plain model draw is used.
					if (type == 2) {
						if (data[key + 20] != 0) {
							blendWeight += data[key + 20] * elapsed;
						}
						if (data[key + 21] != 0) {
							blendWeight += data[key + 21] * halfSq;
						}
						secondPart = (int) data[key + 22];
					}
				}

				float[] color = gl.getColor();
				float factor = color[3];

				// The channel is skipped before any push when either its own opacity or the
				// inherited alpha is below 0.01, so nothing needs restoring.
				if (opacity < 0.01f || factor < 0.01f)
					continue;

				if (opacity != 1) {
					// Alpha is multiplied by the channel opacity and set back to the saved factor
					// after the part draws.
					color[3] *= opacity;
					gl.setColor(color);
				}

				// Transforms apply in the order translate, rotate X, rotate Y, rotate Z, scale,
				// and each is skipped when it has no effect.
				gl.pushMatrix();

				if (tx != 0 || ty != 0 || tz != 0) {
					gl.translate(tx, ty, tz);
				}
				if (rx != 0) {
					gl.rotate(rx, 1, 0, 0);
				}
				if (ry != 0) {
					gl.rotate(ry, 0, 1, 0);
				}
				if (rz != 0) {
					gl.rotate(rz, 0, 0, 1);
				}
				if (sx != 1 || sy != 1 || sz != 1) {
					gl.scale(sx, sy, sz);
				}

				// Child frame in the same hundredths units as frame. A looping channel uses the
				// wrapped step; otherwise whole is used unclamped, so the child keeps advancing
				// after the last key.
				h = (int) (100 * (((actions[index].looping && lastStep > 0 ? step : whole) - start + frameShift) + fraction));
				// The emitter defaults carry this composite's path, action and channel for the
				// part drawn below, and are reset after it.
				ParticleEmitter.setDefaultParams(path, index, i);

				// Type 0 draws another action of this composite by partIndex and ignores
				// fileIndex. Type 5 uses fileIndex as the emitter id. Any other type draws
				// nothing, but the matrix is still pushed and popped.
				switch (type) {
				case 0:
					drawAction(gl, partIndex, h, effectList);
					break;

				case 1:
					drawImagePart(gl, fileIndex, partIndex, h, effectList);
					break;

				case 2:
					if (blendWeight > 0) {
						drawBlendedModel(gl, fileIndex, partIndex, h, secondPart, blendWeight, effectList);
					} else {
						drawModelPart(gl, fileIndex, partIndex, h, effectList);
					}
					break;

				case 3:
					drawEffectPart(gl, fileIndex, partIndex, h, effectList);
					break;

				case 4:
					drawParticlePart(gl, fileIndex, partIndex, effectList);
					break;

				case 5:
					drawEffect(gl, fileIndex, h);
					break;
				}

				ParticleEmitter.resetDefault();

				if (opacity != 1) {
					color[3] = factor;
					gl.setColor(color);
				}

				gl.popMatrix();
			}

		// State set at the start is undone here in reverse order.
		if (actions[index].topRender) {
			gl.setTopRender(false);
		}

		if (sortLevel != 0) {
			SceneRenderer.popStack();
		}

		if (ox != 0 || oy != 0) {
			ShaderRenderer.setParticleScale(gl, 0, 0);
		}

		if (additive) {
			gl.setAddBlend(false);
		}
	}

	/**
	 * An index of -1 prepares every action. For each matching action, every channel within the
	 * quality setting is prepared, and then the action's sounds are preloaded.
	 */
	public void prepare(AdaEGL20 gl, int index, ObjectList effectList) {
		int quality = EngineSettings.getInt("Quality");

		for (int i = 0; i < actions.length; i++)
			if (index == i || index == -1) {
				for (int j = 0; j < actions[i].channels.length; j++)
					if (actions[i].channels[j].quality <= quality) {
						prepareCommands(gl, actions[i].channels[j].keys, effectList);
					}
			}

		if (index == -1) {
			for (int i = 0; i < actions.length; i++)
				preloadSounds(i);
		} else {
			preloadSounds(index);
		}
	}

	/**
	 * Walks every key record, not only the current step's. It mirrors drawAction's dispatch for
	 * types 0 to 4; type 5 has nothing to prepare.
	 */
	private void prepareCommands(AdaEGL20 gl, float[] commands, ObjectList effectList) {
		Composite image;
		int type, fileIndex, partIndex;

		for (int i = 0; i < commands.length; i += 17)
			if ((type = (int) commands[i + 1]) >= 0) {
				fileIndex = (int) commands[i + 2];
				partIndex = (int) commands[i + 3];

				switch (type) {
				case 0:
					// Type 0 prepares another action of this same composite.
					prepare(gl, partIndex, effectList);
					break;

				case 1:
					Effect.resolveInto(imageNames[fileIndex - 1], partIndex, effectList, resolved);
					if (resolved.key != null) {
						image = load(resolved.key);
						image.prepare(gl, resolved.id, effectList);
					}
					break;

				case 2:
					Effect.resolveInto(modelNames[fileIndex], partIndex, effectList, resolved);
					if (resolved.key != null) {
						ResourceModule model = ResourceModule.obtain(resolved.key);
						model.prepare(gl);
					}
					break;

				case 3:
					Effect.resolveInto(effectNames[fileIndex], partIndex, effectList, resolved);
					if (resolved.key != null) {
						Animation animation = Animation.load(resolved.key);
						animation.prepare(gl, resolved.id, effectList);
					}
					break;

				case 4:
					Effect.resolveInto(particleNames[fileIndex], partIndex, effectList, resolved);
					if (resolved.key != null) {
						Sprite sprite = Sprite.load(resolved.key);
						sprite.prepare(gl);
					}
					break;
				}
			}
	}

	public int getActionCount() {
		return actions.length;
	}

	/**
	 * The duration is in steps; the frame arguments are in hundredths, so one pass spans 100 times
	 * this value.
	 */
	public int getDuration(int index) {
		return actions[index].loopLength;
	}

	public boolean isLooping(int index) {
		return actions[index].looping;
	}

	// Cacheable

	@Override
	public boolean isExpired() {
		// True once a frame has passed since the last load call returned this composite.
		return lastUsed < EngineBase.getFrameCount();
	}

	@Override
	public int getSize() {
		return memorySize;
	}

	@Override
	public void release() {
		// path and the image and model tables are kept, but actions is null, so the draw and query
		// methods can no longer be used.
		particleNames = null;
		effectNames = null;
		actions = null;
		MemoryBudget.free(memorySize);
		memorySize = 0;
	}

	@Override
	public boolean equals(Object other) {
		// Only a String equal to path matches, because String.equals is false for any other type,
		// including another Composite.
		return path.equals(other);
	}

	/**
	 * Fields are read in declaration-independent file order: five arrays, then the channels, then
	 * the scalar settings.
	 */
	private final class Action {
		public boolean topRender;
		public boolean additive;
		public boolean looping;
		public float offsetX;
		public float offsetY;
		public float fov;
		public float nearClip;
		public float farClip;
		public int loopLength;
		public int blendMode;
		public int sortLevel;
		public short drawKeys[];
		public short effectKeys[];
		public short pieceKeys[];
		public float cameraKeys[];
		public short pairs[];
		public Channel channels[];

		public Action(java.io.DataInputStream input) throws Exception {
			// The shift converts element count to bytes: 1 for shorts, 2 for floats.
			memorySize += (drawKeys = new short[input.readShort()]).length << 1;
			for (int i = 0; i < drawKeys.length; i++) {
				drawKeys[i] = input.readShort();
			}
			memorySize += (effectKeys = new short[input.readShort()]).length << 1;
			for (int i = 0; i < effectKeys.length; i++) {
				effectKeys[i] = input.readShort();
			}
			memorySize += (pieceKeys = new short[input.readShort()]).length << 1;
			for (int i = 0; i < pieceKeys.length; i++) {
				pieceKeys[i] = input.readShort();
			}
			memorySize += (cameraKeys = new float[input.readShort()]).length << 2;
			for (int i = 0; i < cameraKeys.length; i++) {
				cameraKeys[i] = input.readFloat();
			}
			memorySize += (pairs = new short[input.readShort()]).length << 1;
			for (int i = 0; i < pairs.length; i++) {
				pairs[i] = input.readShort();
			}
			// Each Channel adds its own array bytes to memorySize.
			channels = new Channel[input.readShort()];
			for (int i = 0; i < channels.length; i++) {
				channels[i] = new Channel(input);
			}
			loopLength = input.readShort();
			looping = input.readBoolean();
			additive = input.readBoolean();
			blendMode = input.readShort();
			topRender = input.readBoolean();
			offsetX = input.readFloat();
			offsetY = input.readFloat();
			fov = input.readFloat();
			nearClip = input.readFloat();
			farClip = input.readFloat();
			sortLevel = input.readShort();
		}
	}

	/**
	 * One animated track of an action, with key records plus tangent, curve and distance tables.
	 */
	private final class Channel {
		public boolean enabled;
		public int count;
		public float keys[];
		public float tangents[];
		public float values[];
		public short indexes[];
		public int quality;

		public Channel(java.io.DataInputStream input) throws Exception {
			enabled = input.readBoolean();
			count = input.readShort();
			// The stored count is a number of records; each record is 17 floats.
			memorySize += (keys = new float[17 * input.readShort()]).length << 2;
			for (int i = 0; i < keys.length; i++) {
				keys[i] = input.readFloat();
			}
			memorySize += (tangents = new float[input.readShort()]).length << 2;
			for (int i = 0; i < tangents.length; i++) {
				tangents[i] = input.readFloat();
			}
			memorySize += (values = new float[input.readShort()]).length << 2;
			for (int i = 0; i < values.length; i++) {
				values[i] = input.readFloat();
			}
			memorySize += (indexes = new short[input.readShort()]).length << 1;
			for (int i = 0; i < indexes.length; i++) {
				indexes[i] = input.readShort();
			}
			// Read as a signed byte and compared against the "Quality" setting.
			quality = input.readByte();
		}
	}

	/**
	 * Shared by every composite and registered with MemoryBudget once, when the class initializes;
	 * the two sizes are 524288 and 1048576.
	 */
	private static ResourceCache cache = new ResourceCache(512 << 10, 1024 << 10);

	static {
		MemoryBudget.register(cache);
	}

	/**
	 * Public static scratch vectors, overwritten by applyTransform and by channel curve
	 * evaluation.
	 */
	public static Vector3 tempPosition = new Vector3();
	public static Vector3 tempCenter = new Vector3();
	public static int[] pointBuffer = new int[4], cellBuffer = new int[10];

	private String imageNames[], modelNames[], effectNames[], particleNames[];
	private Action actions[];
	private String path;
	private int lastUsed;
	private int memorySize;
	/**
	 * Scratch target for every Effect.resolveInto call on this instance; each resolve replaces its
	 * key, id, scenes and settings.
	 */
	private Effect resolved = new Effect();
}
