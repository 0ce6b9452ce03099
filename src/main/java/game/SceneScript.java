/*
 * Extends a Scene with script-callable helpers for 2D and 3D movement setup, circle and segment
 * hit tests, date and two-decimal formatting, rotation of points, interpolation between two 3D
 * points, and reading model positions while drawing. dispatchFunction unwraps the Variant
 * arguments for each helper and returns either the reused result Variant or null, and names it
 * does not match go to Scene. The model readers work in two steps: dispatchFunction queues a
 * custom render call carrying the caller's list, and drawCustom later fills that list from the
 * current model matrix. setupSlerp must run before interpolatePosition, which reads the start
 * vector, lengths and rotation that setupSlerp stores.
 */
package game;

import adapter.AdaEGL20;

import engine.EngineBase;
import engine.EngineSettings;
import engine.ItemTable;
import engine.SceneRenderer;
import engine.Scene;
import engine.ScriptRunner;
import engine.detail.RenderCommand;
import engine.detail.Variant;

import ext.Matrix;
import ext.Quaternion;
import ext.Vector3;

import common.BufferUtil;
import common.ObjectList;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class SceneScript extends Scene {
	public SceneScript(EngineBase engine) {
		super(engine);
		String scriptName = EngineSettings.getString("sceneScript");
		startScene(scriptName, 16, 32, 256);
	}

	@Override
	public Variant dispatchFunction(ScriptRunner runner, String functionName, Variant[] arguments) {
		// Script functions are dispatched by the hash code of their name
		switch (functionName.hashCode()) {
		case 909877675:
			result.setObject(new PathFinder(ItemTable.tableFileName(arguments[0].getNumber())));
			return result;
		case -1926811200:
			// Expects the object made by the previous case in arguments[0]; any other object type
			// throws ClassCastException.
			result.setArrayList(((PathFinder) arguments[0].getObject()).getNodeData(arguments[1].getNumber()));
			return result;
		case 1536943313:
			result.setNumber(((PathFinder) arguments[0].getObject()).pathLength(arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].deref()));
			return result;
		case 1774395399:
			result.setArrayList(toDateParts(arguments[0].getNumber()));
			return result;
		case -953638331:
			// Formats hundredths with two decimals, so 1234 becomes 12.34.
			DecimalFormat currencyFormat = new DecimalFormat("0.00");
			result.setString(currencyFormat.format(arguments[0].getNumber() / 100.0f));
			return result;
		case -812246052:
			// Scales a by c/b in floating point. A result strictly between 0 and 1 is raised to 1,
			// so a small positive share never shows as zero, while other results are truncated
			// toward zero. For example, 1*10/100 = 0.1 gives 1 and 50*10/100 gives 5.
			float progressTemp = (float) arguments[0].getNumber() * arguments[2].getNumber() / arguments[1].getNumber();
			result.setNumber(progressTemp > 0.0f && progressTemp < 1.0f ? 1 : (int) progressTemp);
			return result;
		case 370198109:
			// Writes into the caller's list in place and returns null, so the script gets no
			// value.
			updateMovement2d(arguments[0].getArrayList(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber());
			return null;
		case 370198110:
			updateMovement3d(arguments[0].getArrayList(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber(), arguments[4].getNumber());
			return null;
		case 557939154:
			result.setBoolean(lineHitsAny(
				arguments[0].getNumber(),
				arguments[1].getNumber(),
				arguments[2].getNumber(),
				arguments[3].getNumber(),
				arguments[4].getArrayList()
			));
			return result;
		case -461261028:
			result.setNumber(findHitIndex(
				arguments[0].getNumber(),
				arguments[1].getNumber(),
				arguments[2].getArrayList()
			));
			return result;
		case -830941865:
			// This only queues a render command. The list is filled later by drawCustom, while the
			// model matrix is current. The flag travels as intArg 1 or 0, and readModelPosition tests
			// it against 1.
			SceneRenderer.addCustomCall("getPointData", arguments[1].getArrayList(), arguments[0].isTrue() ? 1 : 0, 0, 0, 0, 0, 0, 0);
			return null;
		case -931445273:
			// Queues the model-edge read; the number travels as intArg and becomes the half-width.
			SceneRenderer.addCustomCall("getLineData", arguments[1].getArrayList(), arguments[0].getNumber(), 0, 0, 0, 0, 0, 0);
			return null;
		case 1318691376:
			setupSlerp(
				arguments[0].getNumber(),
				arguments[1].getNumber(),
				arguments[2].getNumber(),
				arguments[3].getNumber(),
				arguments[4].getNumber(),
				arguments[5].getNumber()
			);
			return null;
		case 870212972:
			// Scripts pass a percentage, so 50 becomes 0.5.
			result.setArrayList(interpolatePosition(arguments[0].getNumber() * 0.01f));
			return result;
		case 114682624:
			result.setArrayList(rotatePoint(
				arguments[0].getArrayList(),
				arguments[1].getNumber(),
				arguments[2].getNumber(),
				arguments[3].isTrue()
			));
			return result;
		case 783830930:
			result.setArrayList(buildTargetMarker(
				arguments[0].getNumber(),
				arguments[1].getNumber(),
				arguments[2].getNumber(),
				arguments[3].getNumber(),
				arguments[4].getNumber()
			));
			return result;
		case -658062426:
			result.setArrayList(rotateByAngle(
				arguments[0].getNumber(),
				arguments[1].getNumber(),
				arguments[2].getNumber()
			));
			return result;
		default:
			return super.dispatchFunction(runner, functionName, arguments);
		}
	}

	@Override
	public void drawCustom(AdaEGL20 gl, RenderCommand command) {
		// target holds the name given to addCustomCall and data holds the caller's list, so the
		// list is filled only when this command is drawn.
		switch ((String) command.target) {
		case "getPointData":
			readModelPosition(gl, command.arg1 == 1, (ObjectList) command.data);
			break;
		case "getLineData":
			readModelEdges(gl, command.arg1, (ObjectList) command.data);
			break;
		default:
			super.drawCustom(gl, command);
			break;
		}
	}

	/**
	 * Shared by buildTargetMarker, interpolatePosition, rotatePoint and rotateByAngle; each call
	 * clears it.
	 */
	private ObjectList resultList = new ObjectList();
	/**
	 * Scratch vectors reused by readModelEdges, setupSlerp and interpolatePosition; their contents
	 * do not survive between calls.
	 */
	private Vector3 tmpPosition = new Vector3();
	private Vector3 tmpVector2 = new Vector3();
	private Vector3 axis = new Vector3();
	private Quaternion endRotation = new Quaternion();
	private Quaternion tmpRotation = new Quaternion();
	private Matrix tmpMatrix = new Matrix();
	/**
	 * Interpolation state written by setupSlerp together with endRotation, kept apart from the
	 * scratch vectors so interpolatePosition can be called many times.
	 */
	private Vector3 startPosition = new Vector3();
	private float startDistance;
	private float endDistance;

	private ObjectList buildTargetMarker(int centerX, int centerY, int targetX, int targetY, int length) {
		// Degrees with y negated and 90 added: a target right of the center gives 90, above it
		// (smaller y) 180, below it 0, and left of it 270. The second entry is the opposite
		// heading.
		int angle = (int) (Math.toDegrees(Math.atan2(-(float) (targetY - centerY), (float) (targetX - centerX))) + 90.0);
		// The point lies length back from the target toward the center; a target to the right
		// gives angle 90, so x drops by length and y stays.
		int sinSize = (int) (length * Math.sin(Math.toRadians(angle)));
		int cosSize = (int) (length * Math.cos(Math.toRadians(angle)));
		resultList.clear();

		Variant variant = BufferUtil.createVariant();
		variant.setNumber(angle);
		resultList.add(variant);
		variant = BufferUtil.createVariant();
		variant.setNumber(angle + 180);
		resultList.add(variant);
		variant = BufferUtil.createVariant();
		variant.setNumber(targetX - sinSize);
		resultList.add(variant);
		variant = BufferUtil.createVariant();
		variant.setNumber(targetY - cosSize);
		resultList.add(variant);
		return resultList;
	}

	/**
	 * Start (0,0) in entries 0 and 1, target (30,40), speed 10: distance 50 gives 5 steps of
	 * (6,8), and the angle -53.13+90 truncates to 36. Entries 2 to 6 get step x, step y, angle, 0
	 * and the step count.
	 */
	private void updateMovement2d(ObjectList resultState, float targetX, float targetY, int speed) {
		int startX = ((Variant) resultState.get(0)).getNumber();
		int startY = ((Variant) resultState.get(1)).getNumber();
		float run = (targetX - startX);
		float rise = (targetY - startY);
		int angle = (int) (Math.toDegrees(Math.atan2(-rise, run)) + 90.0);
		int steps;
		if (speed > 0) {
			steps = (int) (Math.sqrt(run * run + rise * rise) / speed);
		} else {
			// Zero or negative speed is a fixed step count instead, so -20 means 20 steps.
			steps = -speed;
		}
		float inverseSteps = 1.0f / steps;
		int stepX = (int) (run * inverseSteps);
		int stepY = (int) (rise * inverseSteps);
		((Variant) resultState.get(2)).setNumber(stepX);
		((Variant) resultState.get(3)).setNumber(stepY);
		((Variant) resultState.get(4)).setNumber(angle);
		((Variant) resultState.get(5)).setNumber(0);
		((Variant) resultState.get(6)).setNumber(steps);
	}

	/**
	 * Entries 0 to 2 hold the start, and 3 to 8 receive the step in x, y and z, the heading, 0 and
	 * the count.
	 */
	private void updateMovement3d(ObjectList resultState, float targetX, float targetY, float targetZ, int speed) {
		int startX = ((Variant) resultState.get(0)).getNumber();
		int startY = ((Variant) resultState.get(1)).getNumber();
		int startZ = ((Variant) resultState.get(2)).getNumber();
		float run = (targetX - startX);
		float rise = (targetY - startY);
		float drop = (targetZ - startZ);
		// The heading uses only x and z; y affects just the step count and stepY.
		int angleZ = (int) (Math.toDegrees(Math.atan2(-drop, run)) + 90.0);
		int steps;
		if (speed > 0) {
			steps = (int) (Math.sqrt(run * run + rise * rise + drop * drop) / speed);
		} else {
			steps = -speed;
		}
		float inverseSteps = 1.0f / steps;
		int stepX = (int) (run * inverseSteps);
		int stepY = (int) (rise * inverseSteps);
		int stepZ = (int) (drop * inverseSteps);
		((Variant) resultState.get(3)).setNumber(stepX);
		((Variant) resultState.get(4)).setNumber(stepY);
		((Variant) resultState.get(5)).setNumber(stepZ);
		((Variant) resultState.get(6)).setNumber(angleZ);
		((Variant) resultState.get(7)).setNumber(0);
		((Variant) resultState.get(8)).setNumber(steps);
	}

	/**
	 * Parametric test of segment (a,b)-(c,d) against (p,q)-(r,s); gamma and lambda are the
	 * positions along each segment, and touching endpoints count as hits.
	 */
	private boolean segmentsIntersect(float a, float b, float c, float d, float p, float q, float r, float s) {
		float det, gamma, lambda;
		det = (c - a) * (q - s) - (p - r) * (d - b);
		// Parallel or collinear segments are reported as not crossing, even when they overlap.
		if (det == 0) {
			return false;
		} else {
			gamma = ((p - a) * (q - s) - (p - r) * (q - b)) / det;
			if ((gamma < 0) || (gamma > 1))
				return false;
			lambda = ((c - a) * (q - b) - (p - a) * (d - b)) / det;
			if ((lambda < 0) || (lambda > 1))
				return false;
			return true;
		}
	}

	private void readModelPosition(AdaEGL20 gl, boolean withScale, ObjectList result) {
		// Called from drawCustom, so this is the matrix of the queued draw; entries m03 and m23
		// are truncated to int.
		Matrix worldMatrix = gl.getModelMatrix();
		((Variant) result.get(0)).setNumber((int) worldMatrix.m03);
		((Variant) result.get(1)).setNumber((int) worldMatrix.m23);
		if (withScale) {
			// Y scale times 100, so 1.5 becomes 150.
			float scaleY = worldMatrix.getScale().y * 100;
			((Variant) result.get(2)).setNumber((int) scaleY);
		}
	}

	/**
	 * Transforms the points at minus and plus radius on the local x axis and keeps their x and z,
	 * giving a segment in the x-z plane.
	 */
	private void readModelEdges(AdaEGL20 gl, int radius, ObjectList result) {
		Matrix worldMatrix = gl.getModelMatrix();
		tmpPosition.set(-radius, 0, 0);
		worldMatrix.transform(tmpPosition);
		tmpVector2.set(radius, 0, 0);
		worldMatrix.transform(tmpVector2);
		((Variant) result.get(0)).setNumber((int) tmpPosition.x);
		((Variant) result.get(1)).setNumber((int) tmpPosition.z);
		((Variant) result.get(2)).setNumber((int) tmpVector2.x);
		((Variant) result.get(3)).setNumber((int) tmpVector2.z);
	}

	/**
	 * Returns the first entry whose circle strictly contains the point, or -1 if none does; index
	 * 2 holds the diameter.
	 */
	private int findHitIndex(int pointX, int pointY, ObjectList drawState) {
		int radius;
		int diffX;
		int diffY;
		int index = -1;
		for (int i = 0; i < drawState.size(); i++) {
			ObjectList drawArgs = ((Variant) drawState.get(i)).getArrayList();
			if (((Variant) drawArgs.get(0)).getType() == 0) continue;
			int centerX = ((Variant) drawArgs.get(0)).getNumber();
			int centerY = ((Variant) drawArgs.get(1)).getNumber();
			radius = ((Variant) drawArgs.get(2)).getNumber() / 2;
			diffX = centerX - pointX;
			diffY = centerY - pointY;
			// Cheap axis checks run before the squared distance. For diameter 20 at (10,10), point
			// (15,15) hits since 50 < 100, while (10,20) misses because the edge is excluded.
			if (Math.abs(diffX) >= radius || Math.abs(diffY) >= radius || diffX * diffX + diffY * diffY >= radius * radius)
				continue;
			index = i;
			break;
		}
		return index;
	}

	private boolean lineHitsAny(float x1, float y1, float x2, float y2, ObjectList drawState) {
		// The line arrives scaled by 256 and is divided down to the units of the stored segments,
		// so 2560 becomes 10.
		float a = x1 * (1.0f / 256);
		float b = y1 * (1.0f / 256);
		float c = x2 * (1.0f / 256);
		float d = y2 * (1.0f / 256);
		for (int i = 0; i < drawState.size(); i++) {
			ObjectList drawArgs = ((Variant) drawState.get(i)).getArrayList();
			// Skips entries whose first value has type 0, the same rule as findHitIndex.
			if (((Variant) drawArgs.get(0)).getType() != 0) {
				float p = ((Variant) drawArgs.get(0)).getNumber();
				float q = ((Variant) drawArgs.get(1)).getNumber();
				float r = ((Variant) drawArgs.get(2)).getNumber();
				float s = ((Variant) drawArgs.get(3)).getNumber();
				if (segmentsIntersect(a, b, c, d, p, q, r, s)) return true;
			}
		}
		return false;
	}

	private void setupSlerp(int currentX, int currentY, int currentZ, int nextX, int nextY, int nextZ) {
		// Keeps both lengths and leaves both vectors as unit directions; the rotation turns the
		// first direction onto the second about their common normal.
		startDistance = normalizeVector(tmpPosition.set(currentX, currentY, currentZ));
		endDistance = normalizeVector(tmpVector2.set(nextX, nextY, nextZ));
		axis.set(tmpPosition).cross(tmpVector2).normalize();
		float angle = (float) Math.acos(tmpPosition.dot(tmpVector2));
		endRotation.fromAngleNormalAxis(angle, axis.x, axis.y, axis.z);
		// Copied out because tmpPosition is scratch for later calls.
		startPosition.set(tmpPosition);
	}

	private ObjectList interpolatePosition(float a) {
		// Partial rotation from identity toward endRotation. An a of 0 gives the start vector at
		// startDistance and 1 gives the end direction at endDistance, with the length interpolated
		// linearly between them.
		tmpRotation.set(0, 0, 0, 1).nlerp(endRotation, a);
		tmpRotation.toRotationMatrix(tmpMatrix);
		tmpMatrix.mult(tmpPosition.set(startPosition));
		tmpPosition.mult(startDistance * (1.0f - a) + endDistance * a);
		resultList.clear();

		Variant variant = BufferUtil.createVariant();
		variant.setNumber((int) tmpPosition.x);
		resultList.add(variant);
		variant = BufferUtil.createVariant();
		variant.setNumber((int) tmpPosition.y);
		resultList.add(variant);
		variant = BufferUtil.createVariant();
		variant.setNumber((int) tmpPosition.z);
		resultList.add(variant);
		return resultList;
	}
	
	/**
	 * Returns the length and normalizes in place. A squared length of 0 or 1 already equals the
	 * length, so such vectors are left unchanged; (3,4,0) returns 5 and becomes (0.6,0.8,0).
	 */
	private float normalizeVector(Vector3 v) {
		float x = v.x;
		float y = v.y;
		float z = v.z;
		float n = x * x + y * y + z * z;
		if (n != 1.0f && n != 0) {
			n = (float) Math.sqrt(n);
			float tmp = 1.0f / n;
			v.x *= tmp;
			v.y *= tmp;
			v.z *= tmp;
		}
		return n;
	}

	private ObjectList rotatePoint(ObjectList drawState, int pointX, int pointY, boolean flipAngle) {
		// Entries 3, 5, 6 and 8 give the two ends of the reference line whose direction sets the
		// angle.
		int x1 = ((Variant) drawState.get(3)).getNumber();
		int y1 = ((Variant) drawState.get(5)).getNumber();
		int x2 = ((Variant) drawState.get(6)).getNumber();
		int y2 = ((Variant) drawState.get(8)).getNumber();
		float widthX = (x2 - x1);
		float widthY = (y2 - y1);
		double angle = Math.atan2(widthY, widthX);
		// Without the flag, the point is turned by minus the line's angle.
		if (!flipAngle) {
			angle = -angle;
		}
		// Sin and Cos of angle in rad
		double angleSin = Math.sin(angle);
		double angleCos = Math.cos(angle);
		// New coordinates
		int rotatedX = (int) (pointX * angleCos - pointY * angleSin);
		// Both results are truncated toward zero.
		int rotatedY = (int) (pointX * angleSin + pointY * angleCos);
		resultList.clear();

		Variant variant = BufferUtil.createVariant();
		variant.setNumber(rotatedX);
		resultList.add(variant);
		variant = BufferUtil.createVariant();
		variant.setNumber(rotatedY);
		resultList.add(variant);
		return resultList;
	}

	private ObjectList toDateParts(int timeStamp) {
		// Uses the default time zone. The seconds are widened to long before scaling to
		// milliseconds, so the multiplication cannot overflow.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(timeStamp * 1000L));
		// A fresh list rather than resultList, so it stays valid after other helper calls.
		ObjectList ret = new ObjectList();
		ret.add(new Variant(calendar.get(Calendar.YEAR)));
		// Calendar months start at 0.
		ret.add(new Variant(calendar.get(Calendar.MONTH) + 1));
		ret.add(new Variant(calendar.get(Calendar.DAY_OF_MONTH)));
		ret.add(new Variant(calendar.get(Calendar.HOUR_OF_DAY)));
		ret.add(new Variant(calendar.get(Calendar.MINUTE)));
		ret.add(new Variant(calendar.get(Calendar.SECOND)));
		return ret;
	}

	private ObjectList rotateByAngle(int x, int y, int angle) {
		// The angle is in 1/256-degree units, so 23040 is 90 degrees and turns (100,0) into
		// (0,100).
		double angleRad = Math.toRadians(angle * (1.0f / 256));
		double angleSin = Math.sin(angleRad);
		double angleCos = Math.cos(angleRad);
		int rotatedX = (int) (x * angleCos - y * angleSin);
		int rotatedY = (int) (x * angleSin + y * angleCos);
		resultList.clear();

		Variant variant = BufferUtil.createVariant();
		variant.setNumber(rotatedX);
		resultList.add(variant);
		variant = BufferUtil.createVariant();
		variant.setNumber(rotatedY);
		resultList.add(variant);
		return resultList;
	}
}
