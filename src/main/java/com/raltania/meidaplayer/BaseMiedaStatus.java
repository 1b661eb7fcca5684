/*
 * Carries player events onto an Android Handler and holds the numeric codes the native player
 * uses. notifyEventChanged packs a code and payload into a Message taken from the handler's pool
 * and posts it. The reaction therefore runs on the handler's thread rather than on the caller's.
 */
package com.raltania.meidaplayer;

import android.os.Handler;
import android.os.Message;

public class BaseMiedaStatus {
    /**
     * Target of every notification. The constructor stores it as given, and a null handler makes
     * notifyEventChanged throw.
     */
    private Handler handler;
    public BaseMiedaStatus(Handler handler) {
       super();
       this.handler = handler;
   }

   /**
    * Event codes, passed as the first argument of onMediaStateChange.
    */
   public static final int PLAYSDK_EVENT_STATECHANGE           = 0x000001;  //状态改变
   public static final int PLAYSDK_EVENT_EOF                   = 0x000003;  //媒体数据播放结束
   public static final int PLAYSDK_EVENT_DECODERCAPTITY        = 0x000004;  //解码能力
   public static final int PLAYSDK_EVENT_RENDERCAPTITY         = 0x000005;  //渲染能力
   public static final int PLAYSDK_EVENT_SYNCFAIL              = 0x000006;  //同步失败
   public static final int PLAYSDK_EVENT_ERR                   = 0x000007;  //数据源打开失败
   public static final int PLAYSDK_EVENT_CANGETDURATION        = 0x000008;  //数据源可以获取媒体长度

   public static final int PLAYSDK_EVENT_VIDEOSIZECHANGE       = 0x8000002; //视频宽高改变

   /**
    * Base states occupy the low byte of a state value and are compared after masking with 0xff.
    * RECORD and BUFFERING are separate bit flags outside that byte and can be set together with
    * any base state.
    */
   public static final int PLAYSDK_STATE_INIT                  = 0x0000000; //初始化
   public static final int PLAYSDK_STATE_OPENGING              = 0x0000001; //正在打开媒体
   public static final int PLAYSDK_STATE_STOPED                = 0x0000004; //已关闭
   public static final int PLAYSDK_STATE_PAUSED                = 0x0000005; //已暂停
   public static final int PLAYSDK_STATE_SLOW                  = 0xA;    //慢速播放1/2, 1/4, 1/8 ...
   public static final int PLAYSDK_STATE_PLAYING               = 0x0000000B; //正在播放
   public static final int PLAYSDK_STATE_FAST2                 = 0xC;   // 快速播放   2X, 4X, 8X ...
   public static final int PLAYSDK_STATE_STEP                  = 0xD;   //单步播放
   public static final int PLAYSDK_STATE_RECORD                = 0x8000000; //正在录像
   public static final int PLAYSDK_STATE_BUFFERING             = 0x0000100; //正在缓冲更多数据


   /**
    * Error codes: zero means success, and every failure code is negative.
    */
   public static final int PLAYSDK_ERR_OK                      = 0;  //没有错误
   public static final int PLAYSDK_ERR_NORESOURCE              = -1000;    //没有解码资源
   public static final int PLAYSDK_ERR_OPENFILE                = -1001;    //数据源打开失败
   public static final int PLAYSDK_ERR_NODECODER               = -1002;    //没有找到解码器
   public static final int PLAYSDK_ERR_READTIMEOUT             = -1003;    //读取超时
   public static final int PLAYSDK_ERR_WRITEFILE               = -1004;    //写文件错误
   public static final int PLAYSDK_ERR_FILEERROR               = -1005;    //文件错误
   public static final int PLAYSDK_ERR_SNAP                    = -1006;    //抓拍失败
   public static final int PLAYSDK_ERR_EOF                     = -1021;    //文件末端
   public static final int PLAYSDK_ERR_UNKNOW                  = -1020;    //未知错误
   public static final int PLAYSDK_ERR_GETDURATION             = -1050;    //获取文件总时间失败
   public static final int PLAYSDK_ERR_OPTINON                 = -1100;    //操作错误
   public static final int PLAYSDK_ERR_NOPREPARE               = -1101;    //尚未初始化
   public static final int PLAYSDK_ERR_INVALIDPAR              = -1102;    //无效的参数
   public static final int PLAYSDK_ERR_SEEK                    = -1103;    //定位错误
   
   /**
    * what and obj reach the handler unchanged. BaseMediaPlayer passes its own message numbers (2,
    * 4, 5, 7, 9, 16, 32, 64, 112, 128, 129, 130) as what, not these constants.
    */
   public void notifyEventChanged(final int what , final Object obj) {
       final Message msg = handler.obtainMessage();
       msg.what=what;
       msg.obj=obj;
       handler.sendMessage(msg);
   }

}
