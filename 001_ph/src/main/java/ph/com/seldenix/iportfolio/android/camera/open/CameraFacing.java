package ph.com.seldenix.iportfolio.android.camera.open;

/**
 * Represents the direction a camera faces, as reported by its camera info.
 */
public enum CameraFacing
{
    /**
     * Order matters because the ordinal is indexed by CameraInfo.facing. BACK must stay first (0)
     * and FRONT second (1).
     */
    BACK, FRONT
}
