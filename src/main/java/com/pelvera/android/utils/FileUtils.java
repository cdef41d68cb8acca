package com.pelvera.android.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Class FileUtils
 * 
 */
public class FileUtils {

    /**
     * Basic case: necesito leer un fichero del que me dan un path.
     * 
     * @param szFileName
     * @return InputStream
     */
    public static InputStream LoadFile(String szExecutionPath,
            String szFileName) {
        // Returns null instead of throwing when the file cannot be opened. The caller owns the
        // returned stream and must close it.
        InputStream in = null;

        try {
            in = new FileInputStream(getFormatPathFile(szExecutionPath,
                    szFileName));
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
            in = null;
        }

        return in;
    }

    /**
     * Basic case: necesito escribir un fichero del que me dan un path.
     * 
     * @param szFileName
     * @return OutputStream
     */
    public static OutputStream SaveFile(String szExecutionPath,
            String szFileName) {
        OutputStream out = null;

        try {
            // Creates or truncates the target file and returns null if it cannot be opened.
            out = new FileOutputStream(getFormatPathFile(szExecutionPath,
                    szFileName));
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
            out = null;
        }
        return out;
    }

    /**
     * Devuelve el path absoluto de destino, donde ir al directorio files
     * 
     * @param szAppName
     * @return Devuelve el nombre del path files absoluto.
     */
    public static String getAbsoluteFilePath(String szAppName)
            throws Exception {
        StringBuilder bld = new StringBuilder();

        // Throws rather than return a path on media that is not mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()))
            throw new Exception("Tarjeta no insertada o no disponible.");

        // Example: storage "/sdcard" and szAppName "demo" give "/sdcard/xone/app_demo/files/". The
        // trailing slash lets callers append file names directly.
        bld.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        bld.append("/xone/");
        bld.append("app_" + szAppName);
        bld.append("/files/");
        return bld.toString();
    }

    /**
     * @param szExecutionPath
     * @param szFileName
     * @return
     */
    public static String getFormatPathFile(String szExecutionPath,
            String szFileName) {
        // No separator is added between base and name, so szExecutionPath must end with "/".
        // Example: "/data/app/" + "./a.txt" gives "/data/app/a.txt". The builder is created before
        // the null check, so szExecutionPath must be non-null even when szFileName is null.
        StringBuilder sPath = new StringBuilder(szExecutionPath);

        if (szFileName == null)
            return null;

        // "./" is dropped and an absolute name is returned unchanged. "../" is also just dropped,
        // without going up a directory, so "../a.txt" on "/x/" gives "/x/a.txt". Any other name is
        // appended as is.
        if (szFileName.startsWith("./")) {
            sPath.append(szFileName.substring(2));
        } else if (szFileName.startsWith("/")) {
            return szFileName;
        } else if (szFileName.startsWith("../")) {
            sPath.append(szFileName.substring(3));
        } else {
            sPath.append(szFileName);
        }
        return sPath.toString();
    }

    /**
     * Basic case: necesito escribir un fichero del que viene por parámetro.
     * 
     * @param szFileName
     * @return String
     */
    public static String getFilesPath(String szExecutionPath, String szFileName)
            throws Exception {
        // Uses the same prefix rules as getFormatPathFile, but the base is the external files
        // directory. The storage check runs first, so this throws when storage is unmounted even
        // for a null or absolute name.
        StringBuilder sPath = new StringBuilder(getAbsoluteFilePath(szExecutionPath));

        if (szFileName == null)
            return null;

        if (szFileName.startsWith("./")) {
            sPath.append(szFileName.substring(2));
        } else if (szFileName.startsWith("/")) {
            return szFileName;
        } else if (szFileName.startsWith("../")) {
            sPath.append(szFileName.substring(3));
        } else {
            sPath.append(szFileName);
        }
        return sPath.toString();
    }

    /**
     * Basic case: necesito ver si un fichero del que me dan un path existe.
     * 
     * @param szFilePath
     * @return boolean
     */
    public static boolean existFile(String szFilePath) {
        File file = new File(szFilePath);

        // False for directories as well as for missing paths.
        return file.exists() && file.isFile();

    }

    /**
     * Necesito leer un fichero de cache y del que me van a dar solo el nombre.
     * Para ello tengo que indicar el path de ejecucion, el nombre de la
     * coleccion y el nombre del fichero.
     * 
     * @param szExecutionPath
     * @param CollName
     * @param szFileName
     * @return
     */
    public static String FrameCacheFileName(String szExecutionPath,
            String CollName, String szFileName) {
        // Example: "/base", "Orders", "f.png" give "/base/files/cache/frames/Orders/f.png". As a
        // side effect, the collection directory is created if it does not exist.
        StringBuilder bld = new StringBuilder(szExecutionPath);

        bld.append("/files/cache/frames/");
        bld.append(CollName);

        bld.append("/");

        File file = new File(bld.toString());
        if (!file.exists())
            file.mkdirs();

        // Default
        bld.append(szFileName);
        return bld.toString();
    }

    /**
     * Check if assets exists
     * 
     * @param context
     * @param szAssetFileName
     * @return
     */
    public static boolean assetFileExist(Context context, String szAssetFileName) {
        boolean bRet = false;
        InputStream in;

        // Existence is tested by opening the asset, and any failure counts as absent.
        try {
            in = context.getAssets().open(szAssetFileName);
            in.close();
            bRet = true;
        } catch (Exception e) {
        }

        return bRet;
    }

    /**
     * Copy binary file
     * 
     * @param szFrom
     * @param szTo
     * @return true if ok
     * @throws Exception
     */
    public static boolean copyFile(String szFrom, String szTo)
            throws Exception {
        // Copies in 1 KB chunks into a created or truncated destination. It returns true on
        // success, and failures arrive as exceptions.
        InputStream in = new FileInputStream(new File(szFrom));
        try {
            OutputStream out = new FileOutputStream(new File(szTo));
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        return true;
    }

    /**
     * Copy assets file
     * 
     * @param am
     * @param szAssetFileName
     * @param szDestFileName
     * @return
     */
    public static boolean copyAsset(AssetManager am, String szAssetFileName,
            String szDestFileName) {
        boolean bRet = false;

        try {
            // Any failure is logged and reported as false rather than thrown.
            InputStream in = am.open(szAssetFileName);
            convertInputStreamToFile(in, new File(szDestFileName));
            bRet = true;
        } catch (Exception ex) {
            Utils.DebugLog("XoneAndroidFramework", "copyAsset()\n" + ex.getMessage());
            bRet = false;
        }

        return bRet;
    }

    /**
     * @param entrada
     * @param szDestFileName
     * @throws Exception
     */
    public static void convertInputStreamToFile(InputStream entrada,
            File szDestFileName) throws Exception {
        // Both streams are closed, including the input passed in by the caller, also on failure.
        OutputStream salida = null;
        try {
            salida = new FileOutputStream(szDestFileName);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = entrada.read(buf)) > 0) {
                salida.write(buf, 0, len);
            }
        } finally {
            try {
                if (salida != null)
                    salida.close();
            } finally {
                entrada.close();
            }
        }
    }

    /**
     * Convertir un fileDescriptor en un fichero.
     * 
     * @param src
     * @param dst
     * @throws IOException
     */
    public static void convertFileDescriptorToFile(FileDescriptor src, File dst)
            throws IOException {
        FileInputStream fis = new FileInputStream(src);
        FileOutputStream fout = new FileOutputStream(dst);
        FileChannel inChannel = fis.getChannel();
        FileChannel outChannel = fout.getChannel();

        try {
            // Copies from position 0 for the channel's size, whatever the descriptor's current
            // position.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
        fis.close();
        fout.close();
    }

    /**
     * Mezclar imagenes de izquierda a derecha y generar el resultado destino
     * 
     * @param szDestPNG
     * @param szFiles
     * @throws Exception
     */
    public static void mergeImagesLeftToRight(String szDestPNG,
            ArrayList<String> szFiles) throws Exception {
        // Lays the images side by side. Each x offset is the sum of the widths before it, the
        // canvas is the total width, and its height is that of the tallest image. Example: widths
        // 10, 20, 30 and heights 5, 8, 8 give offsets 0, 10, 30 and a 60x8 canvas.
        ArrayList<Bitmap> bmp = new ArrayList<Bitmap>();
        ArrayList<Integer> posX = new ArrayList<Integer>();
        int maxHeight = 0;
        int totalWidth = 0;

        // Calcular ancho, altura y generar bitmaps
        for (int icount = 0; icount < szFiles.size(); icount++) {
            bmp.add(BitmapFactory.decodeFile(szFiles.get(icount)));

            // Calcular la altura maxima
            if (bmp.get(icount).getHeight() > maxHeight)
                maxHeight = bmp.get(icount).getHeight();

            // Posicion X y calculo de la longitud total
            posX.add(totalWidth);
            totalWidth += bmp.get(icount).getWidth();
        }

        // Escalar la altura si es necesario
        for (int icount = 0; icount < szFiles.size(); icount++) {
            // Shorter images are stretched to maxHeight but keep their width, so the offsets
            // computed above stay valid.
            if (bmp.get(icount).getHeight() < maxHeight)
                bmp.set(icount, Bitmap.createScaledBitmap(bmp.get(icount), bmp
                        .get(icount).getWidth(), maxHeight, false));
        }

        // Crear el bitmap de fondo
        Bitmap bmpOverlay = Bitmap.createBitmap(totalWidth, maxHeight,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmpOverlay);
        for (int ibcount = 0; ibcount < bmp.size(); ibcount++)
            canvas.drawBitmap(bmp.get(ibcount), posX.get(ibcount), 0f, null);

        // PNG is lossless, so the quality value 100 has no effect on the output.
        OutputStream out = new FileOutputStream(szDestPNG);
        try {
            bmpOverlay.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

}
