/*
 * Builds file paths for mask and engine data under the app's internal files directory and counts
 * the files in them. The root comes from CameraUtils' stored context, so CameraUtils.init must
 * have run with a live context.
 */
package com.vk.media.camera;

import java.io.File;

public final class MaskStorage
{
    public static File getMasksDir()
    {
        String path = getMasksPath("masks_urho3d");
        return new File(path);
    }

    public static File getMaskDir(String maskName)
    {
        // Creates a missing directory, so countMaskFiles on an absent mask returns 0 rather than
        // -1.
        final String path = getMasksPath("masks_urho3d") + "/" + maskName;
        File f = new File(path);
        if(!f.exists())
        {
            f.mkdirs();
        }

        return f;
    }

    public static File getEngineDataFile()
    {
        return new File(getFilesRoot() + "/base_engine_data");
    }

    public static File getMaskJsonFile(String maskName)
    {
        // Unlike getMaskDir, this creates nothing on disk.
        String path = getMasksPath("masks_urho3d") + "/" + maskName + "/mask.json";
        return new File(path);
    }

    public static int countMaskFiles(String maskName)
    {
        return countFilesRecursive(getMaskDir(maskName));
    }

    public static boolean hasEngineData()
    {
        return (getEngineDataFile().exists());
    }

    public static int countEngineFiles()
    {
        // Returns -1 when the engine data is missing or is a plain file.
        return countFilesRecursive(getEngineDataFile());
    }


    private static String getFilesRoot()
    {
        return CameraUtils.getContext().getFilesDir().toString();
    }

    private static String getMasksPath(String maskName)
    {
        final String path = getFilesRoot() + "/" + maskName;
        return path;
    }

    private static int countFilesRecursive(File dir)
    {
        // -1 means the path is not a listable directory. Regular files are counted at every depth;
        // directories themselves are not counted.
        int count = -1;

        if(dir != null && dir.exists() && dir.isDirectory())
        {
            File[] files = dir.listFiles();
            if(files != null)
            {
                count = 0;
                for (int i = 0; i < files.length; i++)
                {
                    File f = files[i];
                    if(f.isDirectory())
                    {
                        count += countFilesRecursive(f);

                    } else
                    {
                        count++;
                    }
                }
            }
        }

        return count;
    }
}
