/*
 * Loads images into ImageViews through the shared ImageLoader and retries failed loads after a
 * delay. load drops a request whose URL is already outstanding; otherwise it records the request
 * and runs it at once on the calling thread. Bind results and later ImageLoader callbacks route to
 * requestComplete or requestError, and errors repost the same runnable on the handler until the
 * retry limit, then report onError. clear cancels every outstanding request, and a runnable that
 * later runs for a canceled request only calls onCancelled.
 */
package com.pridevia.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.pridevia.android.core.api.CancelableRequest;
import com.pridevia.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An image loader that will automatically attempt image reloads.
 */
public final class PrideviaImageLoader 
{	
	/**
	 * With the check in requestError, a request gets a first attempt plus up to five retries:
	 * failures at retryCount 0 through 4 repost, the failure at 5 ends it.
	 */
	private static final int MAX_NUM_RETRIES = 5;
	
	/**
	 * Delay in milliseconds before a failed request runs again.
	 */
	private static final int IMAGE_RELOAD_TIME = 3000;
	
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs this loader.
	 */
	private final Handler handler = new Handler();
		
	/**
	 * Guarded by this loader's monitor; holds each request that has started and has not succeeded,
	 * failed for good or been cleared.
	 */
	private final List<RequestRunnable> outstandingRequests = new ArrayList<RequestRunnable>();
	
	private final Context context;
	
	public PrideviaImageLoader(Context context)
	{
		this.context = context;
	}
		
	public static abstract class Request implements CancelableRequest
	{
		private final String imageUrl;
		
		/**
		 * Counts retries already scheduled; raised by requestError and never reset.
		 */
		private int retryCount;
		
		private final ImageView imageView;
		
		private final AtomicBoolean isCanceled = new AtomicBoolean(false);
		
		
		private Request(ImageView imageView, String imageUrl, int retryCount) 
		{
			this.imageUrl = imageUrl;
			this.imageView = imageView;
			this.retryCount = retryCount;
		}
		
		@Override
		public final boolean wasCanceled()
		{
			return isCanceled.get();
		}
		
		@Override
		public void cancel() 
		{
			isCanceled.set(true);
		}
		
		public Request(ImageView imageView, String imageUrl)
		{
			this(imageView, imageUrl, 0);
		}

		public abstract void onSuccess();
		public abstract void onError();
		public abstract void onCancelled();
		
		/**
		 * Identity rests on the URL alone, so two requests for the same URL into different
		 * ImageViews count as duplicates in load.
		 */
		@Override
		public final int hashCode() 
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((imageUrl == null) ? 0 : imageUrl.hashCode());
			return result;
		}

		@Override
		public final boolean equals(Object obj) 
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Requests must be the same concrete subclass to be equal, so anonymous subclasses
			// written at different call sites never match.
			if (getClass() != obj.getClass())
				return false;
			Request other = (Request) obj;
			if (imageUrl == null) 
			{
				if (other.imageUrl != null)
					return false;
			} 
			else if (!imageUrl.equals(other.imageUrl))
				return false;
			return true;
		}

		@Override
		public String toString() 
		{
			return "Request [imageUrl=" + imageUrl + ", retryCount=" + retryCount + "]";
		}	
	}
	
	private interface RequestRunnableListener
	{
		void onComplete(RequestRunnable runnable);
		void onError(RequestRunnable runnable);
	}
	
	private final class RequestRunnable implements Runnable
	{		
		private final Request request;
				
		private final RequestRunnableListener callback;
		
		public RequestRunnable(Request request, RequestRunnableListener callback) 
		{
			this.request = request;
			this.callback = callback;
		}

		@Override
		public final void run() 
		{
			Log.v("MNF", "Request#run " + request);
			if(request.wasCanceled())
			{
				Log.v("MNF", " REQUEST WAS CANCELLED!!??!?!?!!!111");
				request.onCancelled();
			}
			else
			{				
				final ImageLoader.Callback imageLoaderCallback = new ImageLoader.Callback()
				{
					@Override
					public void onImageLoaded(ImageView view, String url)
					{
						callback.onComplete(RequestRunnable.this);
					}

					@Override
					public void onImageError(ImageView view, String url,
							Throwable error) 
					{
						callback.onError(RequestRunnable.this);
					}
				};
				
				ImageLoader.BindResult bindResult = ImageLoader.get(context).bind(request.imageView, request.imageUrl, imageLoaderCallback);
				
				// A result that is neither OK nor ERROR leaves the outcome to the ImageLoader
				// callback above.
				if(bindResult == ImageLoader.BindResult.OK)
				{
					this.callback.onComplete(this);
				}
				else if(bindResult == ImageLoader.BindResult.ERROR)
				{
					this.callback.onError(this);
				}
			}
		}

		@Override
		public String toString()
		{
			return "RequestRunnable [request=" + request + ", callback="
					+ callback + "]";
		}		
	}
	
	public final synchronized void load(Request request)
	{	
		Log.v("MNF", "ImageReloader#load url: " + request);
		
		// The list holds the runnables, so each one's request is compared.
		boolean outstanding = false;
		for(RequestRunnable r : outstandingRequests)
		{
			outstanding = outstanding || r.request.equals(request);
		}
		if(outstanding)
		{
			Log.v("MNF", "ImageReloader already contains a request with that url");
		}
		else
		{
			final RequestRunnable requestRunnable = new RequestRunnable(request, new RequestRunnableListener() 
			{				
				@Override
				public void onError(RequestRunnable runnable) 
				{
					PrideviaImageLoader.this.requestError(runnable);					
				}
				
				@Override
				public void onComplete(RequestRunnable runnable) 
				{
					PrideviaImageLoader.this.requestComplete(runnable);					
				}
			});
			outstandingRequests.add(requestRunnable);
			requestRunnable.run();
		}
	}
	
	private final synchronized void requestComplete(RequestRunnable runnable)
	{
		outstandingRequests.remove(runnable);
		runnable.request.onSuccess();
		Log.v("MNF", "ImageReloader#requestComplete " + runnable + " outstanding requests: " + outstandingRequests);
	}
	
	private final synchronized void requestError(RequestRunnable runnable)
	{
		if(runnable.request.retryCount < MAX_NUM_RETRIES)
		{
			runnable.request.retryCount++;
			// The runnable stays in the outstanding list while it waits, so a load for the same
			// URL in the meantime is ignored.
			handler.postDelayed(runnable, IMAGE_RELOAD_TIME);
		}
		else
		{
			outstandingRequests.remove(runnable);
			runnable.request.onError();
		}
		
		Log.v("MNF", "ImageReloader#requestError " + runnable + " outstanding requests: " + outstandingRequests);
	}
	
	public final synchronized void clear()
	{
		// Canceling matters for runnables already posted to the handler: when they run they see
		// the flag and call onCancelled instead of binding.
		for(int i = 0; i < outstandingRequests.size(); i++)
		{
			outstandingRequests.get(i).request.cancel();
		}
		outstandingRequests.clear();
	}
}
