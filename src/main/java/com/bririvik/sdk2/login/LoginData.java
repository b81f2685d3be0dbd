/*
 * Carries one login between the SDK and the game, and across activities as a Parcelable.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order,
 * or every later field is read from the wrong place. Null strings survive the round trip.
 */
package com.bririvik.sdk2.login;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririvik.sdk2.DontProguard;

public class LoginData implements Parcelable, DontProguard
{
	public int m_nUserIdx;
	public int m_nAccountType;
	public String m_strPictoToken;
	public String m_strConnGpId;
	public String m_strConnFbId;

	public LoginData()
	{
	}

	private LoginData(Parcel in)
	{
		m_nUserIdx = in.readInt();
		m_nAccountType = in.readInt();
		m_strPictoToken = in.readString();
		m_strConnGpId = in.readString();
		m_strConnFbId = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(m_nUserIdx);
		dest.writeInt(m_nAccountType);
		dest.writeString(m_strPictoToken);
		dest.writeString(m_strConnGpId);
		dest.writeString(m_strConnFbId);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The Parcelable contract needs this static field, named CREATOR, to rebuild a LoginData from
	 * a parcel.
	 */
	public static final Parcelable.Creator<LoginData> CREATOR = new Parcelable.Creator<LoginData>()
	{
		public LoginData createFromParcel(Parcel in)
		{
			return new LoginData(in);
		}

		public LoginData[] newArray(int nSize)
		{
			return new LoginData[nSize];
		}
	};
}
