/*
 * Renders a texture onto a full-viewport quad through a GL program that is built lazily on the
 * first render call. Each render compiles the program if needed, then runs onParamsChanged if the
 * size changed, then runs drawFrame. drawFrame binds the quad, the texture and texture coordinates
 * chosen by rotation, then draws. Subclasses supply their own fragment shader and extend the
 * hooks. Calls must run where a GL context is current, and release frees the program so a later
 * render rebuilds it.
 */
package com.vk.attachpicker.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class GlFilter {

    /**
     * Pass-through vertex shader; compileProgram always uses it, so only the fragment shader
     * varies.
     */
    public static String vertexShader =
            "attribute vec4 position;\n" +
                    "attribute vec2 inputTextureCoordinate;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "void main() {\n" +
                    "  textureCoordinate = inputTextureCoordinate;\n" +
                    "   gl_Position = position;\n" +
                    "}\n";

    /**
     * Samples the bound texture unchanged; a replacement must keep the inputImageTexture and
     * textureCoordinate names that findLocations and the vertex shader rely on.
     */
    public static String fragmentShader =
            "precision mediump float;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "void main(){\n" +
                    "   gl_FragColor = texture2D(inputImageTexture,textureCoordinate);\n" +
                    "}\n";

    private int width;
    private int height;
    private boolean initialized = false;
    /**
     * Eight floats for four (x, y) vertices; it uses direct, native-order memory so GL can read
     * it.
     */
    protected FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * Four coordinate sets indexed by rotation, so rotation must stay within 0..3.
     */
    protected FloatBuffer[] texCoordBuffers;
    protected int program;
    protected int rotation;
    protected int textureLocation;
    protected int positionLocation;
    protected int texCoordLocation;
    private float clearRed;
    private float clearGreen;
    private float clearBlue;
    private float clearAlpha;
    private int vertexShaderId;
    private int fragmentShaderId;
    protected int textureId;
    private boolean sizeFixed;
    /**
     * Marks a size change that onParamsChanged has not yet seen; render clears it after the hook.
     */
    private boolean dirty;

    public GlFilter() {
        // Clip-space corners in strip order: bottom-left, bottom-right, top-left, top-right.
        vertexBuffer.put(new float[]{-1.f, -1.f, 1.0f, -1.f, -1.f, 1.f, 1.f, 1.f}).position(0);

        texCoordBuffers = new FloatBuffer[4];
        texCoordBuffers[0] = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffers[0].put(new float[]{0.f, 0.f, 1.0f, 0.f, 0.f, 1.f, 1.f, 1.f}).position(0);
        texCoordBuffers[1] = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Index 0 draws the texture upright; indices 1 to 3 turn it by successive quarter turns,
        // and odd ones swap the axes.
        texCoordBuffers[1].put(new float[]{0.f, 1.f, 0.0f, 0.f, 1.f, 1.f, 1.f, 0.f}).position(0);
        texCoordBuffers[2] = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffers[2].put(new float[]{1.f, 1.f, 0.0f, 1.f, 1.f, 0.f, 0.f, 0.f}).position(0);
        texCoordBuffers[3] = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffers[3].put(new float[]{1.f, 0.f, 1.f, 1.f, 0.f, 0.f, 0.f, 1.f}).position(0);
        rotation = 0;
        textureId = 0;
        sizeFixed = false;
        initialized = false;
        dirty = false;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    protected final void setWidth(int width) {
        // Ignored once setFrameSize has fixed the size; an unchanged value leaves dirty alone, so
        // the hook does not rerun.
        if (!sizeFixed && this.width != width) {
            this.width = width;
            dirty = true;
        }
    }

    protected final void setHeight(int height) {
        if (!sizeFixed && this.height != height) {
            this.height = height;
            dirty = true;
        }
    }

    public final void setFrameSize(int width, int height) {
        sizeFixed = true;
        // Odd rotations swap the axes: with rotation 1, setFrameSize(1920, 1080) stores width 1080
        // and height 1920.
        if (rotation % 2 == 1) {
            this.width = height;
            this.height = width;
        } else {
            this.width = width;
            this.height = height;
        }
        dirty = true;
    }

    protected void prepareDraw() {
        // glVertexAttribPointer reads from the buffer's current position, so the buffer is
        // rewound; stride 8 bytes is two floats.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);

        texCoordBuffers[rotation].position(0);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffers[rotation]);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        // The texture goes on unit 0, and the sampler uniform is pointed at that unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLocation, 0);
    }

    protected void findLocations() {
        textureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
    }

    public final void render() {
        if (!initialized) {
            try {
                compileProgram();
            } catch (Throwable e) {
                // A failed compile skips this frame and leaves initialized false, so the next
                // render tries again.
                return;
            }
            initialized = true;
        }
        // This runs only after a successful compile, so a size change made before the first render
        // reaches the hook once the program exists.
        if (dirty) {
            onParamsChanged();
            dirty = false;
        }
        drawFrame();
    }

    public void release() {
        // The cleared flag makes the next render compile a fresh program; textureId is left
        // untouched.
        initialized = false;
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (vertexShaderId != 0) {
            GLES20.glDeleteShader(vertexShaderId);
            vertexShaderId = 0;
        }
        if (fragmentShaderId != 0) {
            GLES20.glDeleteShader(fragmentShaderId);
            fragmentShaderId = 0;
        }
    }

    protected void compileProgram() {
        String vertexShader = GlFilter.vertexShader;
        String fragmentShader = getFragmentShader();
        vertexShaderId = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        String str = "none";
        if (vertexShaderId != 0) {
            GLES20.glShaderSource(vertexShaderId, vertexShader);
            GLES20.glCompileShader(vertexShaderId);
            int[] status = new int[1];
            GLES20.glGetShaderiv(vertexShaderId, GLES20.GL_COMPILE_STATUS, status, 0);
            // A zero status means failure: the log is read before deletion, and the id reset to 0
            // triggers the throw below.
            if (status[0] == 0) {
                str = GLES20.glGetShaderInfoLog(vertexShaderId);
                GLES20.glDeleteShader(vertexShaderId);
                vertexShaderId = 0;
            }
        }
        if (vertexShaderId == 0) {
            throw new RuntimeException(this + ": Could not create vertex shader. Reason: " + str);
        }
        fragmentShaderId = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        if (fragmentShaderId != 0) {
            GLES20.glShaderSource(fragmentShaderId, fragmentShader);
            GLES20.glCompileShader(fragmentShaderId);
            int[] status = new int[1];
            GLES20.glGetShaderiv(fragmentShaderId, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] == 0) {
                str = GLES20.glGetShaderInfoLog(fragmentShaderId);
                GLES20.glDeleteShader(fragmentShaderId);
                fragmentShaderId = 0;
            }
        }
        if (fragmentShaderId == 0) {
            GLES20.glDeleteShader(vertexShaderId);
            vertexShaderId = 0;
            throw new RuntimeException(this + ": Could not create fragment shader. Reason: " + str);
        }
        program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShaderId);
            GLES20.glAttachShader(program, fragmentShaderId);
            // Binding before glLinkProgram fixes position at attribute 0 and texture coordinates
            // at 1.
            GLES20.glBindAttribLocation(program, 0, "position");
            GLES20.glBindAttribLocation(program, 1, "inputTextureCoordinate");
            GLES20.glLinkProgram(program);
            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] == 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Covers both a failed glCreateProgram and a failed link; both shaders are deleted before
        // throwing.
        if (program == 0) {
            GLES20.glDeleteShader(vertexShaderId);
            vertexShaderId = 0;
            GLES20.glDeleteShader(fragmentShaderId);
            fragmentShaderId = 0;
            throw new RuntimeException("Could not create program.");
        }
        findLocations();
    }

    protected void drawFrame() {
        // A zero textureId means there is no input, so nothing is cleared or drawn.
        if (textureId == 0) {
            return;
        }
        // The viewport uses the filter's own size, which setFrameSize may have swapped.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
        prepareDraw();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    protected String getFragmentShader() {
        return fragmentShader;
    }

    /**
     * Hook that render calls when the size is dirty, after compiling and before drawFrame; it does
     * nothing by default.
     */
    protected void onParamsChanged() {

    }
}
