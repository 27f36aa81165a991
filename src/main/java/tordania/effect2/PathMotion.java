package tordania.effect2;


import tordania.core.GameUtil;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

/**
 * Moves an object along a path from point to point, wrapping back to the first point after the last.
 */
public class PathMotion implements Motion {

    // Current path followed.
    private float[][] currentPath;
    /**
     * paths and pathOrder are cleared by setPath, so moving to the next path happens only after
     * both are set.
     */
    private float[][][] paths;
    private int[] pathOrder;
    private int orderIndex;
    // Position on the current path.
    private Transform pathTransform;
    private long lastTime;
    /**
     * Elapsed time of the last apply, in milliseconds.
     */
    private long elapsed;
    private float[] direction;
    private float[] distance;
    private float speed;
    private boolean active;
    private boolean orient;// Rotate to face the next path point.
    private boolean pauseOnAdvance;
    private boolean paused;
    private boolean looping = true;
    private int nextIndex;

    /**
     * @param path the path points
     * @param index the starting point
     */
    public PathMotion(float[][] path, int index) {
        super();
        this.active = true;
        this.pathTransform = new PointRotationY(0, 0, 0, 0);
        this.lastTime = 0;
        this.elapsed = 0;
        // Default speed in units per millisecond, 1.2 units per second.
        this.speed = 0.0012f;
        this.orderIndex = 0;
        this.nextIndex = 1;
        this.orient = true;
        this.direction = new float[3];
        this.distance = new float[3];
        this.active = true;
        this.pauseOnAdvance = false;
        this.paused = false;
        setPath(path, index);
    }

    /**
     * @param path the path points
     * @param index the starting point
     * @param waitOnAdvance whether to pause each time a point is reached
     */
    public PathMotion(float[][] path, int index, boolean waitOnAdvance) {
        super();
        this.active = true;
        this.pathTransform = new PointRotationY(0, 0, 0, 0);
        this.lastTime = 0;
        this.elapsed = 0;
        this.speed = 0.0012f;
        this.orderIndex = 0;
        this.nextIndex = 1;
        this.orient = true;
        this.direction = new float[3];
        this.distance = new float[3];
        this.pauseOnAdvance = waitOnAdvance;
        this.active = true;
        this.paused = false;
        setPath(path, index);
    }

    
    /**
     * Snaps to the point just reached, then aims at the following one, wrapping to index 0 after
     * the last.
     */
    private void advance() {
        if (pauseOnAdvance) {
            paused = true;
        }
        pathTransform.setValues(currentPath[nextIndex]);
        nextIndex++;
        if (nextIndex >= currentPath.length) {
            if (!looping) {
                // Without looping the motion stops on the last point.
                nextIndex = currentPath.length - 1;
                direction[0] = direction[1] = direction[2] = 0;
                active = false;
                return;
            }
            nextIndex = 0;
            if (paths != null && pathOrder != null) {
                nextPath();
            }
        }
        steer();
    }

    private void nextPath() {
        // Continue to next path in the order, wrapping around.
        orderIndex++;
        if (orderIndex >= pathOrder.length) {
            orderIndex = 0;
        }
        // pathOrder holds indexes into paths.
        currentPath = paths[pathOrder[orderIndex]];
    }

    /**
     * Computes the direction and distance to the next path point and, if orienting, the yaw towards it.
     */
    private void steer() {
        // Calculate increment axis.
        for (int i = 0; i < 3; i++) {
            // Distance per axis is the absolute difference; the square root of a square is used
            // for it.
            if (pathTransform.getValues()[i] != currentPath[nextIndex][i]) {
                if (pathTransform.getValues()[i] > currentPath[nextIndex][i]) {
                    direction[i] = -1;
                } else {
                    direction[i] = 1;
                }
                distance[i] = (float) Math.sqrt((pathTransform.getValues()[i] - currentPath[nextIndex][i]) * (pathTransform.getValues()[i] - currentPath[nextIndex][i]));
            } else {
                direction[i] = 0;
                distance[i] = 0;
            }
        }

        // Calculate yaw.
        if (orient) {
            float u[] = new float[3];
            for (int i = 0; i < 3; i++) {
                u[i] = pathTransform.getValues()[i] - currentPath[nextIndex][i];
            }
            // Angle between the vector to the target (pointing back from it) and the Z axis, in
            // degrees (57.29578 per radian).
            float yaw = (float) Math.acos(u[2] / (float) Math.sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2])) * 57.29578f;

            // Invert depending on the X direction of the walk.
            if (direction[0] != 0) {
                yaw *= direction[0];
            }
            // Offset from 180 depending on the Z direction of the walk.
            if (direction[2] != 0) {
                // With Z direction -1, a 30 degree angle becomes -210.
                yaw = 180 * direction[2] - yaw;
            } else {
                yaw = 180 - yaw;
            }

            // Adjust yaw.
            pathTransform.getValuesMarked(true)[3] = yaw;
        }

        // Scale the X and Z directions by their share of the horizontal distance.
        float sqdist = (float) Math.sqrt(distance[0] * distance[0] + distance[2] * distance[2]);
        // Turns the unit signs into a horizontal direction: distances 3 and 4 give factors 0.6 and
        // 0.8. Y keeps its full unit step.
        if (sqdist > 0) {
            direction[0] *= distance[0] / sqdist;
            direction[2] *= distance[2] / sqdist;
        }

    }

    /**
     * Set the speed movement of this action, in units per millisecond.
     * 
     * @param value
     */
    public void setSpeed(float value) {
        speed = value;
    }

    /**
     * Jumps to the indicated point of the path.
     */
    public void jumpTo(int targetIndex) {
        if (pauseOnAdvance) {
            paused = true;
        }
        pathTransform.setValues(currentPath[targetIndex]);
        // Wraps to 0 when the jump lands on the last point.
        nextIndex = targetIndex + 1;
        if (nextIndex >= currentPath.length) {
            nextIndex = 0;
            if (paths != null && pathOrder != null) {
                nextPath();
            }
        }
        steer();
    }

    /**
     * Sets whether the object turns to face the next path point.
     * 
     * @param bool
     */
    public void setOrient(boolean bool) {
        orient = bool;
    }

    /**
     * Set current path on this action.
     * 
     * @param path the path points
     * @param start the starting point
     */
    public void setPath(float[][] path, int start) {
        paths = null;
        pathOrder = null;
        this.currentPath = path;
        // Assign starting point.
        pathTransform.setValues(currentPath[start]);
        // Set first target.
        if (start + 1 < path.length) {
            nextIndex = start + 1;
        } else {
            nextIndex = 0;
        }
        // Assign order index to this path.
        orderIndex = start;
        // Prepare distance and movement.
        steer();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Moves along the path and copies the result to the given transform, unless paused.
     */
    @Override
    public boolean apply(Transform transform) {
        if (!active) {
            return false;
        }
        if (!paused) {
            long time = GameUtil.getLastFrameTime();
            // A lastTime of 0 means the first apply, which then moves nothing.
            if (lastTime == 0) {
                lastTime = time;
            }
            elapsed = time - lastTime;
            float freeze = elapsed * speed;

            for (int i = 0; i < 3; i++) {
                // If need to update.
                if (direction[i] != 0) {
                    // Move axis.
                    pathTransform.getValuesMarked(true)[i] += freeze * direction[i];

                    // Advance once the next point is reached on this axis.
                    if (direction[i] > 0 && pathTransform.getValues()[i] >= currentPath[nextIndex][i]) {
                        advance();
                    } else if (direction[i] < 0 && pathTransform.getValues()[i] <= currentPath[nextIndex][i]) {
                        advance();
                    }
                }
            }
            if (orient) {
                // copyFrom also passes the yaw; loadValues only passes the values.
                transform.copyFrom(pathTransform);
            } else {
                transform.setValues(pathTransform.getValues());
            }
            // Initialize timer.
            lastTime = time;
            return true;
        }
        // While paused, the transform is left unchanged until resume.
        return false;
    }

    public void resume() {
        if (paused) {
            paused = false;
            // Resets the timer so time spent paused is not turned into a jump.
            lastTime = GameUtil.getLastFrameTime();
        }
    }

    /**
     * When false, the motion stops at the last point of the path instead of wrapping to the first.
     */
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Runs the motion again after it stopped at the end of a path or paused at a point.
     */
    public void restart() {
        if (!active) {
            // Stopped at the end of a path: start over from its first point.
            jumpTo(0);
        }
        active = true;
        paused = false;
        lastTime = GameUtil.getLastFrameTime();
    }

    /**
     * True once a path that does not loop has reached its last point.
     */
    public boolean isFinished() {
        return !active;
    }

    public float[] getDirection() {
        return direction;
    }

    /**
     * @return the paused
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * @return the nextIndex
     */
    public int getNextIndex() {
        return nextIndex;
    }
}
