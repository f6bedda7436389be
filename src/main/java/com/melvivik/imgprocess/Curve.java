/*
 * Builds a 256-entry lookup table from the knots. makeTable samples each level i at x = i/255,
 * evaluates the spline between the surrounding knots using GetSecondDerivatives, and rounds the
 * result back to 0..255. addKnot keeps mX and mY in step and sorted, which both the solver and the
 * forward segment scan rely on.
 */
package com.melvivik.imgprocess;

/**
 * A tone curve: knots in 0..1 (level/255), kept sorted by x, joined by a natural cubic spline.
 * Inputs outside the end knots take the end knot's y.
 */
public class Curve {

	float[] mX;
	float[] mY;

	public Curve()
	{
		this(new float[]{0f,1f},new float[]{0f,1f});
	}

	/**
	 * x and y are read in pairs, so y needs at least x.length entries; knots go in one by one, so
	 * unsorted input still ends up sorted.
	 */
	public Curve(float[] x,float[] y)
	{
		mX=new float[0];
		mY=new float[0];
		for(int i=0;i<x.length;i++)
			addKnot(x[i],y[i]);
	}

	public int addKnot(float x,float y)
	{
		int pos=0;
		while(pos<mX.length && mX[pos]<x)
			pos++;
		// A knot at an existing x replaces that knot's y instead of adding a second knot.
		if(pos<mX.length && mX[pos]==x)
		{
			mY[pos]=y;
			return pos;
		}
		float[] nx=new float[mX.length+1];
		float[] ny=new float[mY.length+1];
		System.arraycopy(mX, 0, nx, 0, pos);
		System.arraycopy(mY, 0, ny, 0, pos);
		nx[pos]=x;
		ny[pos]=y;
		System.arraycopy(mX, pos, nx, pos+1, mX.length-pos);
		System.arraycopy(mY, pos, ny, pos+1, mY.length-pos);
		mX=nx;
		mY=ny;
		return pos;
	}

	// Second derivatives of the natural cubic spline through the knots.
	float[] GetSecondDerivatives()
	{
		int n=mX.length;
		float[] m=new float[n];
		// With one or two knots every second derivative stays 0, so the curve is a straight line.
		// m[0] and m[n-1] always stay 0, which is the natural end condition.
		if(n<3)
			return m;
		float[] c=new float[n];
		float[] d=new float[n];
		for(int i=1;i<n-1;i++)
		{
			float h0=mX[i]-mX[i-1];
			float h1=mX[i+1]-mX[i];
			float a=h0/6f,b=(h0+h1)/3f,cc=h1/6f;
			float r=(mY[i+1]-mY[i])/h1-(mY[i]-mY[i-1])/h0;
			float den=b-a*c[i-1];
			c[i]=cc/den;
			d[i]=(r-a*d[i-1])/den;
		}
		for(int i=n-2;i>0;i--)
			m[i]=d[i]-c[i]*m[i+1];
		return m;
	}

	public int[] makeTable()
	{
		// Needs at least one knot, since mX[0] is read. With the default knots (0,0) and (1,1),
		// i=128 gives x≈0.502, y=x, and round(128.0)=128: the identity.
		int[] table=new int[256];
		int n=mX.length;
		float[] m=GetSecondDerivatives();
		int seg=0;
		for(int i=0;i<256;i++)
		{
			float x=i/255f;
			float y;
			if(x<=mX[0])
				y=mY[0];
			else if(x>=mX[n-1])
				y=mY[n-1];
			else
			{
				// x only grows with i, so seg only moves forward and resumes where the previous
				// level left it.
				while(x>mX[seg+1])
					seg++;
				float h=mX[seg+1]-mX[seg];
				float a=(mX[seg+1]-x)/h;
				float b=(x-mX[seg])/h;
				y=a*mY[seg]+b*mY[seg+1]+((a*a*a-a)*m[seg]+(b*b*b-b)*m[seg+1])*h*h/6f;
			}
			int v=Math.round(255*y);
			// The spline can overshoot between knots, so values are clamped to 0..255.
			table[i]=v<0?0:(v>255?255:v);
		}
		return table;
	}
}
