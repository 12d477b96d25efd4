/*
 * Decodes a Data Matrix symbol from a binarized image and wraps the text, raw bytes, corner points
 * and optional metadata in a Result. With the PURE_BARCODE hint it treats the symbol as an upright
 * grid bounded by the first and last black pixels, measures one module from the top-left black run
 * and samples the centre of each module. Otherwise a Detector supplies four corner points;
 * transition counts along the sides orient them, the fourth corner is re-estimated and all corners
 * refined, and the grid size is derived from transitions before perspective sampling. Both paths
 * hand the sampled BitMatrix to the one Decoder held by the reader.
 */
package datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.PerspectiveTransform;
import com.google.zxing.datamatrix.decoder.Decoder;

import java.util.List;
import java.util.Map;

public final class DataMatrixReader implements Reader {

    /**
     * Shared empty array used as the points of every pure-barcode result, so that path reports no
     * corner positions.
     */
    public static final ResultPoint[] NO_POINTS = new ResultPoint[0];

    /**
     * One Decoder per reader, reused by every decode call; reset does nothing, so no per-call
     * state is cleared here.
     */
    public final Decoder decoder = new Decoder();

    @Override
    public final void reset() {}

    @Override
    public final Result decode(BinaryBitmap image)
            throws NotFoundException, ChecksumException, FormatException {
        // Passing null hints always takes the detector path, since the pure path needs a non-null
        // map that contains PURE_BARCODE.
        return decode(image, null);
    }

    @Override
    public final Result decode(BinaryBitmap image, Map hints)
            throws NotFoundException, ChecksumException, FormatException {
        DecoderResult decoderResult;
        ResultPoint[] points;
        // Only the presence of the key matters; its value is never read.
        if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            BitMatrix pureMatrix = image.getBlackMatrix();
            int[] leftTopBlack = pureMatrix.getTopLeftOnBit();
            int[] rightBottomBlack = pureMatrix.getBottomRightOnBit();
            if (leftTopBlack == null || rightBottomBlack == null) {
                throw NotFoundException.getNotFoundInstance();
            }
            // The first black run along the top row is one module wide
            int width = pureMatrix.getWidth();
            int scanX = leftTopBlack[0];
            int scanY = leftTopBlack[1];
            // Walks right along the row of the top-left black pixel until the first white one;
            // reaching the image width without a white pixel rejects the image.
            while (scanX < width && pureMatrix.get(scanX, scanY)) {
                scanX++;
            }
            if (scanX == width) {
                throw NotFoundException.getNotFoundInstance();
            }
            int left = leftTopBlack[0];
            int moduleSize = scanX - left;
            if (moduleSize == 0) {
                throw NotFoundException.getNotFoundInstance();
            }
            int top = leftTopBlack[1];
            int bottom = rightBottomBlack[1];
            // Example: top-left black at (10, 20) and the run ending at x 14 give moduleSize 4;
            // bottom-right black at (49, 59) gives (49 - 10 + 1) / 4 = 10 columns and (59 - 20 +
            // 1) / 4 = 10 rows, with integer division dropping any remainder.
            int matrixWidth = (rightBottomBlack[0] - left + 1) / moduleSize;
            int matrixHeight = (bottom - top + 1) / moduleSize;
            if (matrixWidth <= 0 || matrixHeight <= 0) {
                throw NotFoundException.getNotFoundInstance();
            }
            // Starting half a module in makes each sample land on a module's centre: with
            // moduleSize 4 and left 10, columns are read at x 12, 16, 20 and so on.
            int nudge = moduleSize / 2;
            top += nudge;
            left += nudge;
            BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
            for (int y = 0; y < matrixHeight; y++) {
                int iOffset = y * moduleSize + top;
                for (int x = 0; x < matrixWidth; x++) {
                    if (pureMatrix.get(x * moduleSize + left, iOffset)) {
                        bits.set(x, y);
                    }
                }
            }
            decoderResult = decoder.decode(bits);
            points = NO_POINTS;
        } else {
            final BitMatrix detectorMatrix = image.getBlackMatrix();
            Detector detector = new Detector(detectorMatrix, 2);
            ResultPoint[] refinedCorners;
            {
                ResultPoint[] cornerPoints = detector.rectangleDetector.detect();
                ResultPoint pointA = cornerPoints[0];
                ResultPoint pointB = cornerPoints[1];
                ResultPoint pointC = cornerPoints[2];
                ResultPoint pointD = cornerPoints[3];
                // The four sides join A-B, B-D, D-C and C-A, so A is opposite D and B is opposite
                // C.
                int trAB = detector.transitionsBetween(pointA, pointB);
                int trBC = detector.transitionsBetween(pointB, pointD);
                int trCD = detector.transitionsBetween(pointD, pointC);
                int trDA = detector.transitionsBetween(pointC, pointA);
                // Order the corners so that the side with the fewest transitions comes first
                ResultPoint cpA = pointC;
                ResultPoint cpB = pointA;
                ResultPoint cpC = pointB;
                ResultPoint cpD = pointD;
                int shortest = trAB;

                if (shortest > trBC) {
                    cpA = pointA;
                    cpB = pointB;
                    cpC = pointD;
                    cpD = pointC;
                    shortest = trBC;
                }
                if (shortest > trCD) {
                    cpA = pointB;
                    cpB = pointD;
                    cpC = pointC;
                    cpD = pointA;
                    shortest = trCD;
                }
                if (shortest > trDA) {
                    cpA = pointD;
                    cpB = pointC;
                    cpC = pointA;
                    cpD = pointB;
                }
                ResultPoint[] cp = {cpA, cpB, cpC, cpD};

                // Pick the neighbouring side with fewer transitions as the second solid side
                int pitch = detector.transitionsBetween(cpA, cpD) + 1 << 2;
                ResultPoint shiftedB = Detector.shiftPoint(cpB, cpC, pitch);
                ResultPoint shiftedC = Detector.shiftPoint(cpC, cpB, pitch);
                // If the side from shiftedB to cpA crosses fewer transitions the order is kept,
                // otherwise it rotates by one, so cp[1] is always the corner shared by the two
                // sides taken as solid.
                if (detector.transitionsBetween(shiftedB, cpA) < detector.transitionsBetween(shiftedC, cpD)) {
                    cp[0] = cpA;
                    cp[1] = cpB;
                    cp[2] = cpC;
                    cp[3] = cpD;
                } else {
                    cp[0] = cpB;
                    cp[1] = cpC;
                    cp[2] = cpD;
                    cp[3] = cpA;
                }
                ResultPoint pointP1 = cp[0];
                ResultPoint pointP2 = cp[1];
                ResultPoint pointP3 = cp[2];
                ResultPoint pointP4 = cp[3];

                // Estimate the fourth corner from both solid sides
                int transP1P4 = detector.transitionsBetween(pointP1, pointP4);
                ResultPoint towardsP2 = Detector.shiftPoint(pointP1, pointP2,
                        detector.transitionsBetween(pointP2, pointP4) + 1 << 2);
                ResultPoint fromP3 = Detector.shiftPoint(pointP3, pointP2, transP1P4 + 1 << 2);
                int transA = detector.transitionsBetween(towardsP2, pointP4);
                int transB = detector.transitionsBetween(fromP3, pointP4);
                float stepsA = transA + 1;
                // Each candidate adds to pointP4 one step of an opposite side: with P2 at (0, 0),
                // P3 at (100, 0), P4 at (0, 100) and transA 9, stepsA is 10 and the candidate is
                // (10, 100).
                ResultPoint bcPrime = new ResultPoint((pointP3.getX() - pointP2.getX()) / stepsA + pointP4.getX(),
                        (pointP3.getY() - pointP2.getY()) / stepsA + pointP4.getY());
                float stepsB = transB + 1;
                ResultPoint caPrime = new ResultPoint((pointP1.getX() - pointP2.getX()) / stepsB + pointP4.getX(),
                        (pointP1.getY() - pointP2.getY()) / stepsB + pointP4.getY());
                // If isValid rejects both candidates the corner stays null and decoding fails below.
                if (!detector.isValid(bcPrime)) {
                    if (!detector.isValid(caPrime)) {
                        bcPrime = null;
                    } else {
                        bcPrime = caPrime;
                    }
                } else if (detector.isValid(caPrime)) {
                    // Both candidates are usable: keep the one crossing more transitions
                    int towardsP2ToBc = detector.transitionsBetween(towardsP2, bcPrime);
                    int sumBc = detector.transitionsBetween(fromP3, bcPrime) + towardsP2ToBc;
                    int towardsP2ToCa = detector.transitionsBetween(towardsP2, caPrime);
                    // A tie also picks caPrime, because the test is <=.
                    if (sumBc <= detector.transitionsBetween(fromP3, caPrime) + towardsP2ToCa) {
                        bcPrime = caPrime;
                    }
                }
                cpD = bcPrime;
                cp[3] = bcPrime;
                if (cpD == null) {
                    throw NotFoundException.getNotFoundInstance();
                }

                // These counts are taken from the newly chosen corner, so the estimate from the
                // previous step feeds the refinement.
                int p1p4 = detector.transitionsBetween(pointP1, cpD) + 1;
                ResultPoint shiftedP1 = Detector.shiftPoint(pointP1, pointP2,
                        detector.transitionsBetween(pointP3, cpD) + 1 << 2);
                ResultPoint shiftedP3 = Detector.shiftPoint(pointP3, pointP2, p1p4 << 2);

                int transShiftedP1D = detector.transitionsBetween(shiftedP1, cpD);
                int distA = transShiftedP1D + 1;
                int transShiftedP3D = detector.transitionsBetween(shiftedP3, cpD);
                int distB = transShiftedP3D + 1;
                // An odd distance is raised to the next even one, so distA and distB are always
                // even: 9 transitions gives 10, while 10 transitions gives 11 and then 12.
                if ((distA & 0x1) == 1) {
                    distA = transShiftedP1D + 2;
                }
                if ((distB & 0x1) == 1) {
                    distB = transShiftedP3D + 2;
                }

                refinedCorners = new ResultPoint[4];

                // Centre of the four corners
                float cx = (pointP1.getX() +
                        pointP2.getX() +
                        pointP3.getX() +
                        cpD.getX()) /
                        4.0f;

                float cy = (pointP1.getY() +
                        pointP2.getY() +
                        pointP3.getY() +
                        cpD.getY()) /
                        4.0f;

                // Each corner is passed to moveAway together with the centre before it is shifted
                // towards its neighbours.
                ResultPoint movedP1 = Detector.moveAway(pointP1, cx, cy);
                ResultPoint movedP2 = Detector.moveAway(pointP2, cx, cy);
                ResultPoint movedP3 = Detector.moveAway(pointP3, cx, cy);
                ResultPoint movedP4 = Detector.moveAway(cpD, cx, cy);

                // Move every corner towards its two neighbours
                refinedCorners[0] = Detector.shiftPoint(
                        Detector.shiftPoint(movedP1, movedP2, distB << 2),
                        movedP4,
                        distA << 2
                );
                // The same pattern holds for every corner: the distB shift goes toward one
                // neighbour (P1 to P2, P2 to P1, P3 to P4, P4 to P3) and the distA shift toward
                // the other.
                refinedCorners[1] = Detector.shiftPoint(
                        Detector.shiftPoint(movedP2, movedP1, distB << 2), movedP3,
                        distA << 2);
                refinedCorners[2] = Detector.shiftPoint(
                        Detector.shiftPoint(movedP3, movedP4, distB << 2), movedP2,
                        distA << 2);
                refinedCorners[3] = Detector.shiftPoint(
                        Detector.shiftPoint(movedP4, movedP3, distB << 2), movedP1,
                        distA << 2);
            }
            ResultPoint pointA = refinedCorners[0];
            ResultPoint pointB = refinedCorners[1];
            ResultPoint pointC = refinedCorners[2];
            ResultPoint pointD = refinedCorners[3];

            // Module counts are the transitions along A-D and C-D plus one, rounded up to even;
            // for example 14 transitions gives 15 and then 16.
            int dimensionX = detector.transitionsBetween(pointA, pointD) + 1;
            int dimensionY = detector.transitionsBetween(pointC, pointD) + 1;
            if ((dimensionX & 0x01) == 1) {
                dimensionX += 1;
            }
            if ((dimensionY & 0x01) == 1) {
                dimensionY += 1;
            }

            // A nearly square symbol is sampled as a square
            if (dimensionX * 4 < dimensionY * 7 && dimensionY * 4 < dimensionX * 7) {
                dimensionX = dimensionY = Math.max(dimensionX, dimensionY);
            }
            // Cell centres run from 0.5 to dimension - 0.5; the transform maps the four corner
            // centres onto A, D, C and B in that order, so the A-to-D side becomes the x axis of
            // the grid.
            float lastCentreX = dimensionX - 0.5f;
            float lastCentreY = dimensionY - 0.5f;
            BitMatrix bits = GridSampler.getInstance().sampleGrid(detectorMatrix, dimensionX, dimensionY,
                    PerspectiveTransform.quadrilateralToQuadrilateral(0.5f, 0.5f, lastCentreX, 0.5f, lastCentreX,
                            lastCentreY, 0.5f, lastCentreY, pointA.getX(), pointA.getY(), pointD.getX(), pointD.getY(), pointC.getX(),
                            pointC.getY(), pointB.getX(), pointB.getY()));
            // The reported points are the refined corners, not the raw detector output.
            points = new ResultPoint[] { pointA, pointB, pointC, pointD };
            decoderResult = decoder.decode(bits);
        }
        // Byte segments and error-correction level are added as metadata only when the decoder
        // supplies them; a null value leaves that entry out.
        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points,
                BarcodeFormat.DATA_MATRIX);
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

}
