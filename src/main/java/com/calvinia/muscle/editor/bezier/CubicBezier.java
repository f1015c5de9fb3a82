package com.calvinia.muscle.editor.bezier;

import android.graphics.PointF;

/**
 * Cubic curve segment from controlPoint1 to controlPoint2, with end tangents taken from the
 * neighbouring control points scaled by the tension. Supports evaluation by parameter and by
 * fraction of the total arc length.
 */
public class CubicBezier {
    private PointF controlPoint0, controlPoint1, controlPoint2, controlPoint3;
    // Control point polynomial coeffiecents
    private PointF constantCoeff, linearCoeff, quadraticCoeff, cubicCoeff;
    // 1st derivative coeffecients for position/length parameterization
    private PointF linearDerivCoeff, quadraticDerivCoeff, cubicDerivCoeff;
    private float totalLength;
    float tension;

    /**
     * The points are kept by reference, so changing a PointF afterwards leaves the coefficients
     * stale until computeCoefficients runs again.
     */
    public CubicBezier(PointF controlPoint0, PointF controlPoint1, PointF controlPoint2, PointF controlPoint3,float tension) {
        this.controlPoint0 = controlPoint0;
        this.controlPoint1 = controlPoint1;
        this.controlPoint2 = controlPoint2;
        this.controlPoint3 = controlPoint3;
        this.tension = tension;
        computeCoefficients();
    }

    /**
     * Builds a new curve on every call, repeating the coefficient and total-length work.
     */
    public static PointF bezierPointAtLength(PointF p0, PointF p1, PointF p2, PointF p3, float tension, float length) {
        CubicBezier bz = new CubicBezier(p0,p1,p2,p3,tension);
        return bz.pointAtLength(length);
    }

    public static PointF bezierPointAt(PointF p0, PointF p1, PointF p2, PointF p3, float tension, float t) {
        CubicBezier bz = new CubicBezier(p0,p1,p2,p3,tension);
        return bz.pointAt((float)t);
    }

    // Arc length from parameter 0 to t
    float arcLength(float t) {
        // Five-point Gauss-Legendre quadrature over the interval [0, t]
        double j = t/2.0;
        // Quadrature nodes mapped onto [0, t]
        double ga[] = { j +j*0.0,
                        j +j*-0.538469310105,
                        j +j*0.538469310105,
                        j +j*-0.906179845938,
                        j +j*0.906179845938};
        // Quadrature weights
        double wa[] = { 0.568888888888,
                        0.478628670499,
                        0.478628670499,
                        0.236926885056,
                        0.236926885056};
        // Each term is the speed at one node times its weight; the nodes span [-1,1], and the t/2
        // factor below rescales them to [0,t].
        double sum = VectorMath.length(derivativeAt(ga[0]))*wa[0] +
                     VectorMath.length(derivativeAt(ga[1]))*wa[1] +
                     VectorMath.length(derivativeAt(ga[2]))*wa[2] +
                     VectorMath.length(derivativeAt(ga[3]))*wa[3] +
                     VectorMath.length(derivativeAt(ga[4]))*wa[4];
        return (float) ((t/2.0)*sum);
    }

    // Evaluate the parametrized curve's first derivative at 't'
    PointF derivativeAt(double t) {
        float tf = (float)t;
        return new PointF(linearDerivCoeff.x+tf*quadraticDerivCoeff.x + tf*tf*cubicDerivCoeff.x,
                          linearDerivCoeff.y+tf*quadraticDerivCoeff.y + tf*tf*cubicDerivCoeff.y) ;
    }

    // Returns the point on the curve given in 'length', from [0,1]
    public PointF pointAtLength(float length) {
        // The fraction itself is the starting parameter guess, and 'length' then holds the refined
        // parameter.
        float actualLength = length * totalLength; // Get the absolute length to search for
        // Newton-Raphson search for the parameter whose arc length from the start
        // equals 'actualLength'
        for (int i=0;i<30;i++){
            // Derivative of param -> length mapping
            float partialLength = VectorMath.length(derivativeAt(length));
            // If the parametric velocity is = 0, we are at a loss for how to proceed. Stop.
            if (partialLength > 0.001) {
                // Compute the length from parameter 't' 0 to the current known point on the curve
                // and subtract it from the total length they want.
                // Scale by d(param)/d(length)
                float lengthError = (arcLength(length)-actualLength)/partialLength;
                // Newton step t -= (s(t) - target) / |s'(t)|. It runs all 30 iterations unless the
                // speed drops to 0.001 or below.
                length = length - lengthError;
            }else{
                break;
            }
        }
        return pointAt(length);
    }

    // Evaluates the cubic polynomial at parameter 't'
    PointF pointAt(double t) {
        float tf = (float) t;
        float tfSq = tf*tf;
        float tfCb = tf*tfSq;

        PointF resultP = new PointF(constantCoeff.x+ (linearCoeff.x*tf) + (quadraticCoeff.x*tfSq) + (cubicCoeff.x*tfCb),
                constantCoeff.y+ (linearCoeff.y*tf) + (quadraticCoeff.y*tfSq) + (cubicCoeff.y*tfCb));
        return resultP;
    }

    // This should be re-run if any of the control points have changed.
    void computeCoefficients() {
        PointF P0 = controlPoint0;
        PointF P1 = controlPoint1;
        PointF P2 = controlPoint2;
        PointF P3 = controlPoint3;
        float t = tension;
        // Hermite end tangents. With tension 0.5 this is Catmull-Rom; for example, P0=(0,0) and
        // P2=(2,0) give m0=(1,0).
        PointF m0 = VectorMath.scale(VectorMath.subtract(P2,P0), t);
        PointF m1 = VectorMath.scale(VectorMath.subtract(P3,P1), t);
        PointF point0 = P1;

        // P1*2 - P2*2 + m0 + m1
        PointF cubicCP = VectorMath.add(VectorMath.add(VectorMath.subtract(
                VectorMath.scale(P1, 2), VectorMath.scale(P2, 2)), m0), m1);
        // P1*-3 + P2*3 - m0*2 - m1
        PointF quadCP = VectorMath.subtract(VectorMath.subtract(VectorMath.add(VectorMath.scale(P1,-3),
                VectorMath.scale(P2, 3)), VectorMath.scale(m0, 2)), m1);

        // Power-basis Hermite. At t=0 this gives P1, and at t=1 it gives P1+m0+quad+cubic = P2.
        cubicCoeff = cubicCP;
        quadraticCoeff = quadCP;
        linearCoeff = m0;
        constantCoeff = point0;

        // Derivative coefficients are linear + 2*quad*t + 3*cubic*t^2.
        cubicDerivCoeff = VectorMath.scale(cubicCoeff, 3);
        quadraticDerivCoeff = VectorMath.scale(quadraticCoeff, 2);
        linearDerivCoeff = linearCoeff;

        // This must come after the derivative coefficients are set, because arcLength reads them.
        totalLength = arcLength(1);
    }
}
