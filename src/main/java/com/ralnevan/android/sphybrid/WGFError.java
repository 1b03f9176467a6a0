package com.ralnevan.android.sphybrid;

import jp.obtarel.platform.PlatformError;

/**
 * An error reported to the page: a code (a bare JS literal on the page, so never 0 for an error)
 * and a description.
 */
public class WGFError
{
    /** The code of an error that comes from the platform SDK. */
    public static final int ERROR_CODE_PLATFORM = 1000;

    private final int code;
    private final String description;

    public WGFError(int code, String description)
    {
        this.code = code;
        this.description = description;
    }

    public WGFError(PlatformError platformError)
    {
        this(ERROR_CODE_PLATFORM, platformError.getDescription());
    }

    public int getCode()
    {
        return code;
    }

    public String getDescription()
    {
        return description;
    }
}
