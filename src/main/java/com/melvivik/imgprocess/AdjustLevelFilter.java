/*
 * Maps each RGB channel through a levels adjustment: values below the input minimum become the
 * output minimum, values above the input maximum become the output maximum, and values in between
 * are stretched to 0-255, bent by a per-channel gamma lookup table and then squeezed into the
 * output range. Every constructor sets the levels and gammas first, then calls makeTable to build
 * the gamma tables and preprocess to derive the input and output spans, so both must run again if
 * a level or gamma changes. Filter rewrites a packed ARGB array in place and FilterPixel handles
 * one pixel; both force alpha to 255.
 */
package com.melvivik.imgprocess;

/**
 * 调整图像色阶（通道）
 * level adujust
 *
 */
public class AdjustLevelFilter implements CompositeFilter {

    /**
     * 红色通道输入色阶，范围{</> 0-255}，R[0] min,R[1] max
     */
    int inputR[] = new int[]{0, 255, 255};

    /**
     * 红色通道
     */
    float inputDistanceR = 255;
    /**
     * 红色通道输出色阶，范围{</0-255}，R[0] min,R[1] max
     */
    int outputR[] = new int[]{0, 255, 255};
    /**
     * 红色通道
     */
    float outputDistanceR = 255;
    /**
     * 红色通道中输入输出的伽马
     */
    float gammaR = 1.0f;
    /**
     * 绿色通道输入色阶，范围{</> 0-255}，G[0] min,G[1] max
     */
    int inputG[] = new int[]{0, 255, 255};
    /**
     * 绿色通道距离
     */
    float inputDistanceG = 255;
    /**
     * 绿色通道输出色阶，范围{<= 0-255}，G[0] min,G[1] max
     */
    int outputG[] = new int[]{0, 255, 255};
    /**
     * 绿色通道
     */
    float outputDistanceG = 255;
    /**
     * 绿色通道中输入输出的伽马
     */
    float gammaG = 1.0f;
    /**
     * 蓝色通道输入色阶，范围{</> 0-255}，B[0] min,B[1] max
     */
    int inputB[] = new int[]{0, 255, 255};
    /**
     * 蓝色通道距离
     */
    float inputDistanceB = 255;
    /**
     * 蓝色通道输出色阶，范围{<= 0-255}，B[0] min,B[1] max
     */
    int outputB[] = new int[]{0, 255, 255};
    /**
     * 蓝色通道
     */
    float outputDistanceB = 255;
    /**
     * 蓝色通道中输入输出的伽马
     */
    float gammaB = 1.0f;

    /**
     * Channel results of the last FilterPixel call, kept per instance.
     */
    private int tempR;
    private int tempG;
    private int tempB;

    /**
     * Sets only the input minimum of all three channels; input maximum, output range and gamma
     * keep their defaults of 255, 0-255 and 1.
     */
    public AdjustLevelFilter(int level) {
        inputR[0] = level;
        inputG[0] = level;
        inputB[0] = level;
        makeTable();
        preprocess();
    }

    /**
     * Applies the same input range, output range and gamma to all three channels.
     */
    public AdjustLevelFilter(int in1, int in2, int out1, int out2, float gamma) {
        inputR[0] = in1;
        inputR[1] = in2;
        outputR[0] = out1;
        outputR[1] = out2;
        gammaR = gamma;

        inputG[0] = in1;
        inputG[1] = in2;
        outputG[0] = out1;
        outputG[1] = out2;
        gammaG = gamma;

        inputB[0] = in1;
        inputB[1] = in2;
        outputB[0] = out1;
        outputB[1] = out2;
        gammaB = gamma;
        makeTable();
        preprocess();
    }

    /**
     * RGB input level in0~255.
     *
     * @param in1 0~255
     * @param in2 0~255
     */
    public AdjustLevelFilter(int in1[], int in2[], int out1[], int out2[], float gamma[]) {
        // Each array is read at index 0 for red, 1 for green and 2 for blue, so each needs at
        // least three elements.
        inputR[0] = in1[0];
        inputR[1] = in2[0];
        outputR[0] = out1[0];
        outputR[1] = out2[0];
        gammaR = gamma[0];

        inputG[0] = in1[1];
        inputG[1] = in2[1];
        outputG[0] = out1[1];
        outputG[1] = out2[1];
        gammaG = gamma[1];

        inputB[0] = in1[2];
        inputB[1] = in2[2];
        outputB[0] = out1[2];
        outputB[1] = out2[2];
        gammaB = gamma[2];
        makeTable();
        preprocess();
    }

    @Override
    public int[] Filter(int[] inputs, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are row-major, so inputs needs at least width * height entries; the array
                // is changed in place and returned.
                int index = y * width + x;
                int r = (inputs[index] >> 16) & 0xff;
                int g = (inputs[index] >> 8) & 0xff;
                int b = inputs[index] & 0xff;
                int R = adjustChannelR(r);
                int G = adjustChannelG(g);
                int B = adjustChannelB(b);
                inputs[index] = (0xFF << 24) | (R << 16) | (G << 8) | B;
            }
        }
        return inputs;
    }

    int adjustChannelR(int c) {
        int v;
        if (c < inputR[0]) {
            v = outputR[0];
        } else if (c > inputR[1]) {
            v = outputR[1];
        } else {
            // Normalizes c into 0-255 across the input span before the gamma lookup; with input
            // 50-200 and c = 125 the index is 255 * 75 / 150 = 127.5, truncated to 127. If both
            // input levels are equal the span is 0, 255 * 0 / 0f is NaN and the cast gives index
            // 0.
            v = tableR[(int) (255 * (c - inputR[0]) / inputDistanceR)];
            // A full 255-wide output span skips the rescale; with output 20-220 and v = 127 the
            // result is 20 + (int)(200 * 127 / 255) = 20 + 99 = 119.
            v = outputDistanceR == 255 ? v : outputR[0] + (int) (outputDistanceR * v / 255);
        }
        return v;
    }

    int adjustChannelG(int c) {
        int v;
        if (c < inputG[0]) {
            v = outputG[0];
        } else if (c > inputG[1]) {
            v = outputG[1];
        } else {
            v = tableG[(int) (255 * (c - inputG[0]) / inputDistanceG)];
            v = outputDistanceG == 255 ? v : outputG[0] + (int) (outputDistanceG * v / 255);
        }
        return v;
    }

    int adjustChannelB(int c) {
        int v;
        if (c < inputB[0]) {
            v = outputB[0];
        } else if (c > inputB[1]) {
            v = outputB[1];
        } else {
            v = tableB[(int) (255 * (c - inputB[0]) / inputDistanceB)];
            v = outputDistanceB == 255 ? v : outputB[0] + (int) (outputDistanceB * v / 255);
        }
        return v;
    }

    private void preprocess() {
        // Spans are max minus min per channel; the constructors always replace the 255 field
        // defaults here.
        inputDistanceR = inputR[1] - inputR[0];
        outputDistanceR = outputR[1] - outputR[0];
        inputDistanceG = inputG[1] - inputG[0];
        outputDistanceG = outputG[1] - outputG[0];
        inputDistanceB = inputB[1] - inputB[0];
        outputDistanceB = outputB[1] - outputB[0];
    }

    int tableR[];
    int tableG[];
    int tableB[];

    void makeTable() {
        tableR = new int[256];
        for (int i = 0; i < 256; ++i) {
            // Gamma curve rounded to nearest: with gamma 2 and i = 64, 255 * sqrt(64 / 255) + 0.5
            // = 128.25, so the entry is 128. A gamma above 1 lifts midtones, gamma 1 gives the
            // identity, and entries 0 and 255 stay 0 and 255 for any positive gamma.
            int v = (int) (255.0 * Math.pow(i / 255.0, 1.0 / gammaR) + 0.5);
            // Only an upper clamp is applied, so entries above 255 are capped and no lower bound
            // is checked.
            if (v > 255) {
                v = 255;
            }
            tableR[i] = v;
        }
        tableG = new int[256];
        for (int i = 0; i < 256; ++i) {
            int v = (int) (255.0 * Math.pow(i / 255.0, 1.0 / gammaG) + 0.5);
            if (v > 255) {
                v = 255;
            }
            tableG[i] = v;
        }
        tableB = new int[256];
        for (int i = 0; i < 256; ++i) {
            int v = (int) (255.0 * Math.pow(i / 255.0, 1.0 / gammaB) + 0.5);
            if (v > 255) {
                v = 255;
            }
            tableB[i] = v;
        }
    }

    @Override
    public int FilterPixel(int srcPixel, int r, int g, int b) {
        // Builds the pixel from the passed r, g and b with alpha forced to 255.
        tempR = adjustChannelR(r);
        tempG = adjustChannelG(g);
        tempB = adjustChannelB(b);
        return (0xFF << 24) | (tempR << 16) | (tempG << 8) | tempB;
    }
}
