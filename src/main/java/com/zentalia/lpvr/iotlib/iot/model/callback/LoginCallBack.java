/*
 * Holds the reply to a login request: status code, message and a ResultBean with three token
 * strings for access, identity and refresh. The setters store values without checks, so any of
 * them may be null.
 */
package com.zentalia.lpvr.iotlib.iot.model.callback;

public class LoginCallBack
{
    private String code;
    private String message;
    private ResultBean result;

    public String getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public ResultBean getResult()
    {
        return result;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setResult(ResultBean result)
    {
        this.result = result;
    }

    public static class ResultBean
    {
        /**
         * These field names begin with capitals, unlike the other beans here; a mapper that
         * matches keys to field names needs that spelling kept.
         */
        private String AccessToken;
        private String IdToken;
        private String RefreshToken;

        public String getAccessToken()
        {
            return AccessToken;
        }

        public String getIdToken()
        {
            return IdToken;
        }

        public String getRefreshToken()
        {
            return RefreshToken;
        }

        public void setAccessToken(String AccessToken)
        {
            this.AccessToken = AccessToken;
        }

        public void setIdToken(String IdToken)
        {
            this.IdToken = IdToken;
        }

        public void setRefreshToken(String RefreshToken)
        {
            this.RefreshToken = RefreshToken;
        }
    }
}
