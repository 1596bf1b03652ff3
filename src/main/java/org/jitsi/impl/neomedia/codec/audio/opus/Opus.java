/*
 * Wraps a native Opus audio encoder or decoder behind a background thread that loads the native
 * library and creates the codec state. preInit copies settings from the shared core object and
 * starts the thread; run calls initialize, which loads the library (from the system, a bundle, a
 * cache folder or a download) and then initCodec. The integer field state tracks progress, and
 * encodeFrame and decodeFrame do nothing unless it has reached 4. Repeated codec errors set
 * needsReinit, which the thread's polling loop picks up and answers with a bounded
 * re-initialization, and destroy frees the native handles and ends the loop.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import quarivia.PhoneCore;

public class Opus extends Thread
{
    /**
     * Bandwidth codes passed to and read back from the native encoder; initCodec also accepts
     * indexes 0 to 4 in their place.
     */
    public static final int NARROWBAND = 1101;
    public static final int MEDIUMBAND = 1102;
    public static final int WIDEBAND = 1103;
    public static final int SUPERWIDEBAND = 1104;
    public static final int FULLBAND = 1105;
      public static final int NARROWBAND_INDEX = 0;
      /**
       * Sent to the encoder as its bandwidth when no fixed band is chosen, and set by preInit when
       * the core's forcedMode is positive.
       */
      public static final int AUTO = -1000;
      public static final int INVALID_PACKET = -4;
      public static final int MAX_PACKET_SIZE = 1276;
      /**
       * Native decoder handle from decoder_create; 0 means none exists, and decodeFrame returns 0
       * in that case.
       */
      private long decoderPtr = 0;
      public int channels = 1;
      private long timestamp;
      private boolean initialized = false;
      private byte[] buffer = null;
      private int voidCount = 0;
      /**
       * Native encoder handle from encoder_create; 0 means none exists, and encodeFrame returns 0
       * in that case.
       */
      private long encoderPtr = 0;
      private double frameSizeMs = 20f;
      private int application = 1;
      private int bitrate;
      private boolean enabled;
      private boolean verbose;
      private int bandwidthSetting;

      PhoneCore core = null;
      int complexity = 10;
	  int fec = 0;

	  /**
	   * Ends the polling loop in run once set, either by destroy or by autoTerminate.
	   */
	  boolean terminated = false;
	  public boolean autoTerminate = false;
	  
	  /**
	   * Lifecycle marker: 1 after construction, 2 while initializing, 3 once the library is
	   * loaded, 4 once the codec is ready, -1 after a failed load or codec creation, 5 after
	   * destroy. Only 4 lets frames through.
	   */
	  private int state = 0;

  public Opus()
  {
	  this.state = 1;
  }

  public boolean encoder = false;
  public int sampleRate = 48000;
  public int bandwidth = -1;
  public int bitrateKbps = 32;
  public int dtx = 0;
  public int vbr = -1;
  public int packetLossPerc = 0;

  /**
   * JNI bindings into the native library; every handle-taking method expects a pointer from
   * encoder_create or decoder_create that has not yet been destroyed.
   */
  public static native int encoder_get_size(int channels);

  public static native long encoder_create(int sampleRate, int channels);

  public static native void encoder_destroy(long state);

  public static native int encoder_set_bitrate(long state, int value);

  public static native int encoder_get_bitrate(long state);

  public static native int encoder_set_bandwidth(long state, int value);

  public static native int encoder_get_bandwidth(long state);

  public static native int encoder_set_vbr(long state, int value);

  public static native int encoder_get_vbr(long state);

  public static native int encoder_set_vbr_constraint(long state, int value);

  public static native int encoder_get_vbr_constraint(long state);

  public static native int encoder_set_complexity(long state, int value);

  public static native int encoder_set_inband_fec(long state, int value);

  public static native int encoder_set_force_channels(long state, int value);

  public static native int encoder_set_dtx(long state, int value);

  public static native int encoder_get_dtx(long state);

  public static native int encoder_set_packet_loss_perc(long state, int value);
  
  public static native int encoder_set_max_bandwidth(long state, int value);

  /**
   * Encodes frame_size samples per channel from pcm starting at offset into data, writing at most
   * max_data_bytes; encodeFrame treats a result below 1 as an error.
   */
  public static native int encode(long state, byte[] pcm, int offset, int frame_size, byte[] data, int max_data_bytes);

  public static native int decoder_get_size(int channels);

  public static native long decoder_create(int sampleRate, int channels);

  public static native void decoder_destroy(long state);

  /**
   * Decodes len bytes into pcm for up to frame_size samples; decode_fec is passed straight through
   * from decodeFrame's fec argument.
   */
  public static native int decode(long state, byte[] data, int offset, int len, byte[] pcm, int frame_size, int decode_fec);

  public static native int packet_get_bandwidth(byte[] data, int len);

  public static native int packet_get_nb_channels(byte[] data, int len);

  public static native int packet_get_nb_frames(byte[] data, int offset, int len);

  public static native int decoder_get_nb_samples(long state, byte[] data, int offset, int len);
 
  public static native int get_version();


  /**
   * Runs once on the codec thread and again from retryInitialize. If an earlier failure set
   * core.initFailed, it only logs, so state stays at 2 and the method reports failure. Library
   * loading and codec creation happen under core.initLock, so instances sharing one core never
   * load at the same time. Returns true only when state reaches 4; any other outcome marks
   * core.initFailed.
   */
  private boolean initialize()
  {
	  try {
	  try {
		  state = 2;

		  this.core.log(5, "EVENT,opus thread started");
		  
		  if (this.core.initFailed)
		  {
			  this.core.log(5, "WARNING,skip opus because init failed before");
		  }
		  else
		  {
			  
		  // A zero opusToken is replaced with the current time while loading runs; afterwards it
		  // is reset to 0 unless it holds 1, so the value 1 survives this method.
		  if (this.core.opusToken == 0) this.core.opusToken = PhoneCore.now(); 

		  synchronized (this.core.initLock)
		  {
		  if (loadLibrary())
		  {

			  state = 3;
			  this.core.opusStatus = 2;
			  if (initCodec())
				  state = 4;
			  else {
				  state = -1;
			  }
		  } else {
				  state = -1;
		  }
		  }
		  if ((this.core.opusToken != 0) && (this.core.opusToken != 1))
		  {
			  this.core.opusToken = 0;
		  }
		  }

		  if (state != 4)
		  {
			  this.core.log(5, "WARNING,opus init failed");
			  this.core.initFailed = true;
		  }
		  this.core.log(5, "EVENT,opus thread init finished");
	  } catch (Throwable e) {
		  this.core.initFailed = true;
		  this.core.logError(3, "opus.run", e);
		  return  false;
	  }
	  if (state != 4) return false;
	  return true;
	  } catch (Throwable e) {
		  PhoneCore.logFatal("FATALCATCH: ggcr");
		  return false;
	  }
  }

  int initRetries = 0;
  /**
   * Called only from the run loop when needsReinit is set. After ten calls it returns without
   * doing anything, so an instance that keeps failing stops retrying. It clears errorCount and
   * needsReinit even when initialize fails.
   */
  private void retryInitialize() {
	this.initRetries++;
	if (this.initRetries > 10) return;
	initialize();
	errorCount = 0;
	needsReinit = false;
  }

  @Override
  public void run()
  {
	  try {
	  try {
		  
		  initialize();

 	try {
 	this.setPriority (Thread.MIN_PRIORITY);
	      } catch (Throwable ex) {
	  }
 	
      // With autoTerminate set, the codec is freed right after initialization and the loop never
      // runs, so the object can no longer encode or decode.
      if (this.autoTerminate) {
    	  this.core.log(5, "EVENT,opus thread autoterminated");
    	  this.destroy();
    	  this.terminated = true;
      } ;
	  
      while(!terminated)	{
      
		if (this.needsReinit) {
			this.needsReinit = false;
		 	try {
		 	this.setPriority (Thread.NORM_PRIORITY);
		      } catch (Throwable ex) {
		  }
		    retryInitialize();
		 	try {
		   	this.setPriority (Thread.MIN_PRIORITY);
		 		 } catch (Throwable ex) {
			 }
		}
          PhoneCore.sleepMs(200);
      }

  } catch (Throwable e) {
	  this.core.initFailed = true;
	  this.core.logError(3, "opus.run", e);
  }
  try {
	  	  this.core.log(5, "EVENT,opus thread terminated");
	  this.destroy(); 
	  this.terminated = true;
  } catch (Throwable e) {
  }
	  } catch (Throwable e) {
		  PhoneCore.logFatal("FATALCATCH: ggcr");
	  }

  }

  /**
   * Tries three local copies before downloading. First the rotating cache name, then a copy of the
   * plain download file to that name, then the plain file itself. A download, when needed, goes to
   * the plain file name and is copied to the rotating name before loading. step records progress
   * so that the outer catch can log how far it got. Returns true as soon as any loadVerified call
   * succeeds.
   */
  boolean loadLibraryFromWeb(String libName) {
	  int step = 0;
	  String targetDir = "";
	  try {
		  this.core.log(5, "EVENT,opus load from web starting...");
		  
 		  step = 1;
          String nameVersioned;
  		  // The remote name may use core.libExtensionOverride, but local files always use
  		  // core.libExtension(), so a file fetched under an override extension is saved under the
  		  // default one.
  		  if  (this.core.libExtensionOverride.length() > 0)
  		  {
  			nameVersioned = libName + "." + this.core.libExtensionOverride;
  		  }
  		  else
  		  {
  			nameVersioned = libName + "." + this.core.libExtension();
  		  }
          String fileNameDownload = libName + "." + this.core.libExtension();

          targetDir = this.core.libCacheDir;        
          if (targetDir.length() < 1) targetDir = System.getProperty("java.io.tmpdir");
           
      	if (   (targetDir.length() > 0)    
      		   &&   (targetDir.charAt(targetDir.length() - 1) != this.core.pathSeparator.charAt(0))) 
      			 targetDir += this.core.pathSeparator;
      	
  	    // cacheIndex cycles through 1 to 8, e.g. 8 becomes 9 and wraps to 1, so each call tries a
  	    // different numbered copy. This lets a new copy be written even when an older one is
  	    // locked by an earlier load.
  	    this.core.cacheIndex++;
  	    if (this.core.cacheIndex > 8) this.core.cacheIndex = 1;
      	String nameVersionedCache = libName +  PhoneCore.intToString(this.core.cacheIndex )+  "." + this.core.libExtension();
      	this.core.log(5, "EVENT,opus load from web checking file cache1 " + targetDir + nameVersionedCache);

      	// A cached copy is used only when isFileUsable accepts it and it is not locked; a load
      	// error is logged and the next source is tried.
      	if ((this.core.isFileUsable(targetDir + nameVersionedCache, 50000)) && (!this.core.isFileLocked(targetDir + nameVersionedCache) ))
      	{
      		try {
          	this.core.log(5, "EVENT,opus load from web load from file cache1 " + targetDir + nameVersionedCache);
      		this.core.loadVerified(targetDir + nameVersionedCache);
          	this.core.log(5, "EVENT,opus loaded1 from " + targetDir + nameVersionedCache);
      		return true;
      		} catch (Throwable ex) {
      	        this.core.logError(3, "opusloadlib0 from " + targetDir + nameVersionedCache, ex);
      		} 
      	}

      	this.core.log(5, "EVENT,opus load from web checking file cache2 " + targetDir + fileNameDownload);
      	if ((this.core.isFileUsable(targetDir + fileNameDownload, 50000)) && (!this.core.isFileLocked(targetDir + fileNameDownload) ))
      	{
           	this.core.log(5, "EVENT,opus load from web copy file cache2 " + targetDir + fileNameDownload);
      	// If the copy to the numbered name fails, the plain file is loaded directly below.
      	if (this.core.copyFile(targetDir + fileNameDownload, targetDir + nameVersionedCache))
      	{
       		try {
     	        this.core.log(5, "EVENT,opus load from web load file cache2 " + targetDir + fileNameDownload);
      		this.core.loadVerified(targetDir + nameVersionedCache);
          	this.core.log(5, "EVENT,opus loaded2 from " + targetDir + nameVersionedCache);
            return true;
      		} catch (Throwable ex) {
      	        this.core.logError(3, "loadlib1 from " + targetDir + nameVersionedCache, ex);
        	} 
      		
      	}
      		try {
      	        this.core.log(5, "EVENT,opus load from web load file cache3 " + targetDir + fileNameDownload);
      		this.core.loadVerified(targetDir + fileNameDownload);
          	this.core.log(5, "EVENT,opus loaded3 from " + targetDir + fileNameDownload);
              return true;
      		} catch (Throwable ex) {
      	        this.core.logError(3, "loadlib2 from " + targetDir + fileNameDownload, ex);
        	} 
      	}

          // try repository download
          String remoteUrl = null;

      		step = 2;
          this.core.log(5, "EVENT,opus load from web 3");
          	step = 510;
            
            String repository = this.core.getLibraryBaseUrl();
            
            this.core.log(5, "EVENT,opus load from web4  " + repository);

            // An empty repository, or one starting with "file", is replaced by the fallback URL
            // with a trailing slash.
            if ((repository.length() < 1) || (repository.indexOf("file", 0) == 0)) repository = this.core.fallbackUrl + "/";
            
        	// When there is no trailing '/', a backslash is added only if the string has no '/'
        	// and contains a backslash after its first character; otherwise '/' is added.
        	if ((repository.length() > 0) && (repository.charAt(repository.length() - 1) != '/')) 
        		 if (  (repository.indexOf("/") < 0) && (repository.indexOf("\\") > 0))     		   
        			 repository += "\\"; 
        	     else
        	    	 repository += "/";
            
            remoteUrl = repository + nameVersioned;

                step = 511;
            URL u = this.core.toUrl(remoteUrl);

            URLConnection c = u.openConnection();
                step = 512;
            
            c.setAllowUserInteraction(false);
            c.setConnectTimeout(6000);
            c.setReadTimeout(14000);
            step = 513;

            this.core.log(5, "EVENT,opus load from web5");

            InputStream in = null;
     

            
       // A failed connection is logged rather than thrown, leaving in null so that the fallback
       // host can be tried.
       try {
   	    step = 514;
             in = c.getInputStream();
             }
             catch (Throwable ex) {
                 this.core.logError(3, "loadlib from " + remoteUrl, ex);
             }

       step = 515;

             // The second attempt uses core.fallbackUrl unless the first URL already contained a
             // fixed host name after its first character. Unlike the first attempt, an exception
             // here reaches the outer catch.
             if ((in == null) && (remoteUrl.indexOf("sip-provider.example") < 1 )) {
                 this.core.log(5, "EVENT,opus load from web6");
                 	step = 516;

                 c = null;
                 u = null;

            		remoteUrl = this.core.fallbackUrl + "/" + nameVersioned;
            		u = this.core.toUrl(remoteUrl);
          		
               	step = 517;

          		c = u.openConnection();
                      c.setConnectTimeout(6000);
                      c.setReadTimeout(14000);

                     	step = 518;
                      in = c.getInputStream();
             } 

            
            step = 519;

             if (in == null) {
                 this.core.log(3, "WARNING,opus cannot download " + remoteUrl);
                 return false;
             }
             else
             {
            	 this.core.log(5, "EVENT,opus download from " + remoteUrl);
            	 
             }

         step = 520;

             DataInputStream inDataStream = new DataInputStream(new BufferedInputStream(in));
             this.core.log(5, "EVENT,opus load from web6");
             step = 3;
             
             File destName = new File(targetDir + fileNameDownload);

        	 step = 4;

        	 OutputStream out = new FileOutputStream(destName);
        	 
        	 step = 5;
             
        	 byte[] buffer = new byte[1024];

             int length;

             try {
             // Copies the download in 1024-byte chunks until read returns 0 or -1. The finally
             // block closes both streams even if a write fails.
             while ((length = inDataStream.read(buffer)) > 0) {
                 out.write(buffer, 0, length);
             } 
             } finally {
             try {
            	 	step = 6;
                 inDataStream.close();
                 in.close();
             } catch (Throwable ers) {
             }
             step = 66;
             try {
                 out.close();
             } catch (Throwable ers) {
             }
             }

        step = 7;
             this.core.log(5, "EVENT,opus load from web7 from " + targetDir + fileNameDownload + " to " + targetDir + nameVersionedCache);
			// Loads the fresh download through the rotating numbered name, falling back to the
			// plain file name if the copy or that load fails.
			if (this.core.copyFile(targetDir + fileNameDownload, targetDir + nameVersionedCache))
				{
				try {
		        this.core.log(5, "EVENT,opus load from web8");
		        this.core.loadVerified(targetDir +   nameVersionedCache);
	            this.core.log(5, "EVENT,opus loaded5 from " + targetDir + nameVersionedCache);
	            return true;
				} catch (Throwable ex) {
	            this.core.logError(3, "loadlib5 from " + targetDir + nameVersionedCache, ex);
	        	} 
			
				}
      		try {
      	        this.core.log(5, "EVENT,opus load from web9");
             this.core.loadVerified(targetDir + fileNameDownload);
				this.core.log(5, "EVENT,opus loaded6 from " + targetDir + fileNameDownload);
             return true;
        } catch (Throwable ex) {
	        this.core.logError(3, "opusloadlib6 from " + targetDir + fileNameDownload, ex);
         this.core.log(5, "EVENT,opus load from web ready");
         step = 77;
      		return false;
      	} 
	        } catch (Throwable ex) {
        // An unexpected exception is logged only when logLevel is above 3, but the method returns
        // false either way.
        if (this.core.logLevel > 3) {
            this.core.logError(3, "loadlib from " + targetDir + " (" + PhoneCore.intToString(step)+")" , ex);
        	} 
	      return (false);
	
	        }
  }
  /**
   * Load the native libopus library.
   */
  boolean loadLibrary()
  {
	  int step =0;
	  try
	  {
		  this.core.log(5, "EVENT,opus instance initx");
		  step = 1;
		  if (this.core.initFailed) 
		  {
			  return false;
		  }
		  String fileName = "op";

	 

			  if (this.core.debugMode)
			  {
			  	if (this.core.isMacOs())
						{ this.core.log(5, "EVENT,ismac: yes"); } else { this.core.log(5, "EVENT,ismac: no"); } ;
						if (this.core.use32BitJnlib)
						{ this.core.log(5, "EVENT,use32bitjnlib: yes"); } else { this.core.log(5, "EVENT,use32bitjnlib: no"); } ;

			  }
			
		  if ((!PhoneCore.is32Bit()) && ((!this.core.isMacOs()) || (!this.core.use32BitJnlib)))
			   {fileName += "x64";}
			  else 
			  {
				  fileName += "x32";
			  }
		 
	
		  step = 2;

	    	long loadStart = PhoneCore.now();
 	       // Without web loading, the system copy is tried first. If system or web loading is
 	       // globally allowed, the order is then bundle, web, bundle again; otherwise it is web,
 	       // then bundle.
 	       if (this.core.isWebLoadEnabled(this.core.opusWebSource) == false)
	       {
        	this.core.log(5, "EVENT,opus load from system " + fileName);
        	if (!this.core.loadFromSystem(fileName))
	        	{
	        	if (PhoneCore.systemLoadAllowed || PhoneCore.webLoadAllowed)
	        	{
	        		
	        	if (!this.core.loadFromBundle(fileName))
	        	{
	        		 if (!loadLibraryFromWeb(fileName))
	        			 {
	        			 if (!this.core.loadFromBundle(fileName))
	        			 {
	        			 this.core.log(5, "EVENT,opus load from system finished");	
	        			 return false;
	        			 }
	        			 }
	        	}
	        	}
	        	else
	        	{
	        	 if (!loadLibraryFromWeb(fileName))
	        	 {
	        		if (!this.core.loadFromBundle(fileName))
           	        	{
	        			 this.core.log(5, "EVENT,opus load from system finished");	
	        			 return false;
           	        	}
	        	 }
	        	}
	        	}
	       }
	       else 
	       {
         	this.core.log(5, "EVENT,opus load from web " + this.core.opusWebSource);
  	        	 // With web loading enabled, the order is web, then system, then bundle.
  	        	 if (!loadLibraryFromWeb(fileName))
	 	        	{
  	        		if (!this.core.loadFromSystem(fileName))
  	        		{
	        	 	 if (!this.core.loadFromBundle(fileName))
	        	{
	        	 this.core.log(5, "EVENT,opus  load from web failed" );	
	        	 	return false;
	        	}
  	        		}
 	        	}

	       }
	       // Measured across all attempts: even after a successful load, a total time over 10
	       // seconds makes this method return false, so initialize treats it as a failure.
	       if (PhoneCore.now() - loadStart> 10000)
		        {
		        	step = 3456;
		        	this.core.log(5, "WARNING,opus download took too much time to complete " + this.core.formatDuration(PhoneCore.now() -loadStart));	

	  return false;
		        }
       
	      	step = 3;
	      	this.core.log(5, "EVENT,opus load ready" );	
	return true;
      
	  }  
		  catch (Throwable e) {
        if (this.core.logLevel > 3) {
            this.core.logError(3, "opus Load " + PhoneCore.intToString(step), e);
         
        }
	  }
	  return false;
  }
  
  /**
   * Must be called once, before any encode or decode, because it fills the settings that initCodec
   * reads and then starts this thread. A codec type of -1013, -1012 or -109 selects one of three
   * presets, and any other value gives 16 kHz, wideband, 20 kbit/s. Core overrides are applied
   * afterwards, so they win over the preset.
   */
  public void preInit(PhoneCore c, boolean isEncoder, int codecType)
  {
  	try {
 	this.core = c;
 	this.encoder = isEncoder;
 	if (encoder)
 	  	this.core.log(5, "EVENT,opus encoder preinit " + PhoneCore.intToString(codecType));
 	else
 	  	this.core.log(5, "EVENT,opus decorder preinit " + PhoneCore.intToString(codecType));

        switch (codecType)
        {
        case -1013:
      	  this.sampleRate = 48000;
      	  this.complexity = 10;
      	  this.bitrateKbps = 40;
      	  this.bandwidth = FULLBAND;
      	  this.fec = 1;
      	  break;
        case -1012:
      	  this.sampleRate = 24000;
      	  this.complexity = 10;
      	  this.bitrateKbps = 20;
      	  this.bandwidth = SUPERWIDEBAND;
      	  this.fec = 1;
      	  break;
      	  case -109:
    	  this.sampleRate = 8000;
    	  this.complexity = 6;
    	  this.bitrateKbps = 10;
    	  this.bandwidth = NARROWBAND;
    	  this.fec = 0;
    	  break;
        default:
    	  this.sampleRate = 16000;
    	  this.complexity = 8;
    	  this.bitrateKbps = 20;
    	  this.bandwidth = WIDEBAND;  
    	  this.fec = 1; 
    	  break;
        }
        
        // A CPU score below 4000 lowers the preset complexity by two, e.g. 10 becomes 8. A
        // forcedComplexity applied below still replaces the result.
        if ((this.core.getCpuScore() < 4000))
        {
      	  this.complexity = this.complexity - 2;
        }

        if (this.core.forcedMode > 0)
        {
        	this.bandwidth = Opus.AUTO;
        }
        
  	  if (this.core.forcedFec >= 0)
              this.fec = this.core.forcedFec;

        if ((this.core.forcedDtx >= 0) ) this.dtx = this.core.forcedDtx;
        // DTX is forced on whenever forcedDtx is anything but 0 and the core reports DTX support.
        // For example, forcedDtx -1 with dtxSupport 1 gives dtx 1, even though the line above left
        // it at 0.
        if ((this.core.forcedDtx != 0) && (this.core.dtxSupport > 0)) this.dtx = 1;
  	  if ((this.core.forcedVbr >= 0)) this.vbr = this.core.forcedVbr;
  	  if (this.core.forcedSampleRate >= 0)
              this.sampleRate = this.core.forcedSampleRate;
  	  if (this.core.forcedBitrate >= 0)
              this.bitrateKbps = this.core.forcedBitrate;
  	  if (this.core.forcedBandwidth >= 0) this.bandwidth = this.core.forcedBandwidth;
  	  if (this.core.forcedPacketLoss >= 0) this.packetLossPerc = this.core.forcedPacketLoss;
  	  if (this.core.forcedComplexity >= 0) this.complexity = this.core.forcedComplexity;
        
    	this.start();
  	} catch (Throwable e) {
		  this.core.initFailed = true;
		  this.core.logError(3, "opus.init", e);
  	} 
  }
  
  /**
   * Creates the encoder or decoder depending on the encoder flag, freeing any earlier handle
   * first, so repeated calls from retryInitialize do not keep a stale handle. Returns false if
   * creation yields 0 or anything throws.
   */
  boolean initCodec()
  {
	  try
	  {
      this.core.log(5, "EVENT, opus initialising");

      if( this.encoder )
      {
        if (this.encoderPtr != 0) encoder_destroy(this.encoderPtr);
        this.encoderPtr = encoder_create(this.sampleRate, this.channels);
    
        if (this.encoderPtr == 0) return false;
    	String bandwidthstr = "auto";
    	this.bandwidthSetting = AUTO;
    	String actualBandwidth = "auto";
    	
        // Both index form (0 to 4) and band constants are accepted. Any other value, such as the
        // default -1 or AUTO, leaves bandwidthSetting at AUTO.
        switch (bandwidth)
        {
        default:
	        break;
        case 0: case NARROWBAND:
           this.bandwidthSetting = NARROWBAND;
           bandwidthstr ="NARROWBAND";
        	break;
        case 1: case MEDIUMBAND:
          this.bandwidthSetting = MEDIUMBAND;
          bandwidthstr ="MEDIUMBAND";
          break;
        case 2: case WIDEBAND:
          this.bandwidthSetting = WIDEBAND;
          bandwidthstr ="WIDEBAND";
          break;
          case 3: case SUPERWIDEBAND:
        	 this.bandwidthSetting = SUPERWIDEBAND;
        	 bandwidthstr ="SUPERWIDEBAND";
        	break;
        case 4: case FULLBAND:
            this.bandwidthSetting = FULLBAND;
            bandwidthstr ="FULLBAND";
          	break;
       
        }
    
        encoder_set_bandwidth(encoderPtr, this.bandwidthSetting);
  
        
        this.bitrate = bitrateKbps;
  
		  // Values below 1000 are taken as kbit/s and scaled, then clamped to 500..512000 bit/s.
		  // For example, 20 becomes 20000, 1500 stays 1500 bit/s, and 0 becomes 0 and is raised to
		  // 500.
		  if (this.bitrate < 1000) {
 		  	// assume it was set in kbit/s but opus uses bit/s
		  	bitrate *= 1000;
		  } 
			if (this.bitrate < 500)
			{
				this.bitrate = 500;
			}
			if (this.bitrate > 512000)
			{
				this.bitrate = 512000;
			}
			
			int info = this.bitrate;
		  
		  // With forcedMode 2 or more and no positive forcedBitrate, no bitrate is sent, leaving
		  // the encoder's own default; info -9 only marks this in the log.
		  if (this.core.forcedMode >= 2 && this.core.forcedBitrate <= 0)
		  {
			  info = -9;
		  }
		  else
		  {	 
        encoder_set_bitrate(encoderPtr, this.bitrate);
		  }
		  
          encoder_set_complexity(encoderPtr, this.complexity);

          encoder_set_inband_fec(encoderPtr, this.fec);
          encoder_set_packet_loss_perc(encoderPtr, this.packetLossPerc);        
          encoder_set_dtx(encoderPtr, this.dtx);
        
		  // VBR is configured only when vbr is 0 or more; the default -1 leaves the encoder's
		  // setting untouched.
		  if (vbr >= 0) 	  encoder_set_vbr(encoderPtr, this.vbr);
          
              // Reads the bandwidth back from the encoder for the log line, so the log shows both
              // the requested and the reported value.
              int currentBandwidth =   encoder_get_bandwidth(encoderPtr);

              switch (currentBandwidth)
              {
              default:
              actualBandwidth ="AUTO";
                      break;
              case NARROWBAND: 
                 actualBandwidth ="NARROWBAND";
                      break;
                case MEDIUMBAND:
                	actualBandwidth ="MEDIUMBAND";
                    break;
                case WIDEBAND: 
                	actualBandwidth ="WIDEBAND";
                    break;
                case SUPERWIDEBAND: 
                	actualBandwidth ="SUPERWIDEBAND";
                    break;
                case FULLBAND: 
                	actualBandwidth ="FULLBAND";
                    break;
              }
              
              String modeInfo = "";
              
              if (this.core.debugMode)
              modeInfo = ", VBR: " + PhoneCore.intToString(vbr) + ", DTX: " + PhoneCore.intToString(this.dtx) + ", FEC: " + PhoneCore.intToString(this.fec) + ", packetloss: " + PhoneCore.intToString(this.packetLossPerc) + ", complexity: " + PhoneCore.intToString(this.complexity) + ", bitrate: " + PhoneCore.intToString(info);

              this.core.log(5, "EVENT, opus encoder init with samplerate: " + PhoneCore.intToString(this.sampleRate) +  ",bandwidth: " + bandwidthstr + " " + actualBandwidth + ", kbits: " + PhoneCore.intToString(this.bitrateKbps) + modeInfo);

              return true;
      }
      else
      {
    	  if (this.decoderPtr != 0) decoder_destroy(this.decoderPtr);
    	  this.decoderPtr = decoder_create(this.sampleRate,this.channels);
          
        if (this.decoderPtr!=0)
        {
            this.core.log(5, "EVENT, opus decoder init with samplerate: " + PhoneCore.intToString(this.sampleRate) + ", channels: " + PhoneCore.intToString(this.channels));
            return true;
        }
      }

	return false;
      
	  } catch (Throwable e) {
			  this.core.logError(3, "opus.InitInner", e);
	 		  return false;
	  }
  }

  int errorCount = 0;
  boolean needsReinit = false;

  /**
   * Encodes one frame of 16-bit mono PCM from the start of buffer into output and returns the
   * packet length, or 0 on any problem. inputLength is in bytes, so 640 bytes give 320 samples,
   * which is 20 ms at 16 kHz. More than ten failures in a row request re-initialization from the
   * codec thread.
   */
  public int encodeFrame(byte[] buffer, int inputLength, byte[] output)
  {
	  try {
		  if (this.state != 4)
			  return 0;
		  if (inputLength < 1) 
		  {
	          this.core.log(3, "ERROR,invalid opus packet length on encode " + PhoneCore.intToString(inputLength));
	          return 0;
		  }

		  if (this.encoderPtr==0) return 0;
  		 int pcmsize = inputLength / 2;
    	int result=encode(this.encoderPtr, buffer, 0, pcmsize, output, Opus.MAX_PACKET_SIZE );
    	
    	if (result < 1)
    	{
  		  
    		 errorCount++;
  		  if (errorCount > 10) {
  			  needsReinit = true;
  		  }
        this.core.log(5, "ERROR, opus encode error " + PhoneCore.intToString(result) + " for " + PhoneCore.intToString(inputLength) + " bytes");
        return 0;
    	}
 		  // A successful encode resets the run of failures, so only consecutive errors count
 		  // toward re-initialization.
 		  errorCount = 0;
    	return result;
	  } catch (Throwable e) 
	  {
		  this.core.logError(3, "opusencode", e);
  		  errorCount++;
  		  if (errorCount > 10) {
  			  needsReinit = true;
  		  }

    	  return 0;
	  }
   }
 
  /**
   * Decodes one packet into buffer and returns the number of PCM bytes. Samples are 16-bit mono,
   * so the sample count is doubled: a 20 ms packet at 16 kHz reports 320 samples and returns 640.
   * A nonzero fec is passed to the native decoder and counted in core.fecRecoveries when decoding
   * succeeds.
   */
  public int decodeFrame(byte[] inputBuffer, int length, byte[] buffer, int fec)
  {
	  try {
		  if (this.state != 4)
			  return 0;
		  if (length < 1) 
		  {
	          this.core.log(3, "ERROR,invalid opus packet length on decode " + PhoneCore.intToString(length));
	          return 0;
		  }
		  if (this.decoderPtr==0) return 0;
	      // The frame size passed to decode is twice the sample count the decoder reports for this
	      // packet, and this value bounds the output.
	      int maxframesize = decoder_get_nb_samples(this.decoderPtr, inputBuffer, 0, length);
	     maxframesize *= 2;
	    	int result=decode(this.decoderPtr, inputBuffer, 0, length, buffer, maxframesize,fec);

    	
    	if (result > 0)
    	{
    		if (fec > 0)  this.core.fecRecoveries++;
 		  errorCount = 0;
    		return result*2;
    	}
  		  errorCount++;
  		  // A result of 0 or below counts as a failure; more than fifteen in a row request
  		  // re-initialization.
  		  if (errorCount > 15) {
  			  needsReinit = true;
  		  }
  		  return 0;
	  } catch (Throwable e)
	  {
		  this.core.logError(3, "opusdecode", e);
	  }
	  errorCount++;
	  if (errorCount > 10) {
			  needsReinit = true;
		  }
	  
	  return 0;
  }
  
  /**
   * Safe to call more than once: each handle is zeroed before its native free, so a second call
   * skips it. Setting state to 5 first makes encodeFrame and decodeFrame return 0 from then on,
   * and setting terminated stops the run loop.
   */
  public void destroy()
  {
	  try {
    this.core.log(5, "EVENT,opus destroy");

	  this.state = 5;

      if (this.decoderPtr!=0)
      {
    	long oldPtr = this.decoderPtr;
    	this.decoderPtr = 0;
      	decoder_destroy(oldPtr);
      }
      if (this.encoderPtr!=0)
      {
    	long oldPtr = this.encoderPtr; 
    	this.encoderPtr = 0;
      	encoder_destroy(oldPtr);
      }
    this.core.log(5, "EVENT,opus destroy finished");
    this.terminated = true;
    
	  } catch (Throwable e) 
	  {
		    this.core.logError(5, "opus.Destroy", e);
	  }
  }
}
