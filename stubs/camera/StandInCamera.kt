/*
 * Sets up a fake back camera for Robolectric tests and hands it to CameraX through
 * ProcessCameraProvider. install marks the camera features present and grants the camera
 * permission through Robolectric shadows. It then resets the provider and configures it with a
 * Factory, Surfaces and Configs built around the QR luminance bytes. When ImageAnalysis asks for a
 * reader, Configs gives it a Stream, which calls the listener on its own scheduled thread. Each
 * acquire returns a Frame that copies the luminance plane and pairs it with neutral chroma planes.
 */
package com.pelriren.stubs

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ImageReader
import android.util.Range
import android.util.Rational
import android.util.Size
import androidx.camera.camera2.Camera2Config
import androidx.camera.camera2.internal.Camera2UseCaseConfigFactory
import androidx.camera.core.CameraIdentifier
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.CameraXConfig
import androidx.camera.core.DynamicRange
import androidx.camera.core.ExposureState
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImageReaderProxyProvider
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.camera.core.concurrent.CameraCoordinator
import androidx.camera.core.impl.AttachedSurfaceInfo
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CameraDeviceSurfaceManager
import androidx.camera.core.impl.CameraFactory
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.ConstantObservable
import androidx.camera.core.impl.EncoderProfilesProvider
import androidx.camera.core.impl.ImageAnalysisConfig
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.StreamUseCase
import androidx.camera.core.impl.SurfaceConfig
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.Timebase
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.core.internal.ImmutableZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/**
 * STAND-IN (tests only, never the app): the phone's camera, a device Robolectric hasn't got.
 * [install] hands CameraX (through CameraXConfig, the way CameraX takes a camera implementation) one
 * back camera and grants the app the camera. Bound, the camera streams frames to the app's
 * ImageAnalysis through the reader it reads frames from: YUV_420_888 frames whose luminance plane
 * shows a QR code of the given text, ten a second.
 */
object StandInCamera {
    private val SIZE = Size(640, 480)
    private const val ID = "0"

    fun install(context: Context, text: String) {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(context.applicationContext as Application).grantPermissions(Manifest.permission.CAMERA)
        ProcessCameraProvider.shutdown()
        ProcessCameraProvider.configureInstance(
            CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
                // CameraX's own work on the main thread: a test's effects resume on the thread that
                // wakes them, and the screen calls CameraX from main only.
                .setCameraExecutor(ContextCompat.getMainExecutor(context))
                .setCameraFactoryProvider { _, _, _, _, _, _ -> Factory(Camera()) }
                .setDeviceSurfaceManagerProvider { _, _, _ -> Surfaces }
                .setUseCaseConfigFactoryProvider { Configs(Camera2UseCaseConfigFactory(it), luminance(text)) }
                .build(),
        )
    }

    /** The QR code of [text], black on white, centred in a [SIZE] frame, as luminance bytes. */
    private fun luminance(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0)
        val scale = minOf(SIZE.width, SIZE.height) / matrix.width
        val left = (SIZE.width - matrix.width * scale) / 2
        val top = (SIZE.height - matrix.height * scale) / 2
        return ByteArray(SIZE.width * SIZE.height) { i ->
            val x = (i % SIZE.width - left).floorDiv(scale)
            val y = (i / SIZE.width - top).floorDiv(scale)
            if (x in 0 until matrix.width && y in 0 until matrix.height && matrix[x, y]) 0 else -1
        }
    }

    /** CameraX's own use-case defaults, but ImageAnalysis reads its frames from this camera's [Stream]. */
    private class Configs(private val base: UseCaseConfigFactory, private val frame: ByteArray) : UseCaseConfigFactory {
        override fun getConfig(type: UseCaseConfigFactory.CaptureType, mode: Int) =
            if (type != UseCaseConfigFactory.CaptureType.IMAGE_ANALYSIS) base.getConfig(type, mode)
            else OptionsBundle.from(MutableOptionsBundle.from(base.getConfig(type, mode)!!).apply {
                insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, ImageReaderProxyProvider { w, h, f, n, _ -> Stream(frame, w, h, f, n) })
            })
    }

    /** The frames: while someone listens, one every 100 ms; each acquire hands out a fresh one. */
    private class Stream(private val y: ByteArray, private val w: Int, private val h: Int, private val format: Int, private val max: Int) : ImageReaderProxy {
        private val reader = ImageReader.newInstance(w, h, format, max)
        private val clock = Executors.newSingleThreadScheduledExecutor()
        private var feed: ScheduledFuture<*>? = null

        override fun setOnImageAvailableListener(listener: ImageReaderProxy.OnImageAvailableListener, executor: Executor) {
            feed?.cancel(false)
            feed = clock.scheduleWithFixedDelay({ executor.execute { listener.onImageAvailable(this) } }, 100, 100, TimeUnit.MILLISECONDS)
        }
        override fun clearOnImageAvailableListener() { feed?.cancel(false) }
        /**
         * ImageReader gives null when no image is queued and throws once maxImages are held. This
         * stub builds a new Frame on every call, however many are still open.
         */
        override fun acquireLatestImage(): ImageProxy = Frame(y, w, h, format)
        override fun acquireNextImage(): ImageProxy = Frame(y, w, h, format)
        override fun close() { clock.shutdownNow(); reader.close() }
        override fun getHeight() = h
        override fun getWidth() = w
        override fun getImageFormat() = format
        override fun getMaxImages() = max
        override fun getSurface() = reader.surface
    }

    private class Plane(private val bytes: ByteArray, private val stride: Int) : ImageProxy.PlaneProxy {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    private class Frame(y: ByteArray, private val w: Int, private val h: Int, private val format: Int) : ImageProxy {
        private var crop = Rect(0, 0, w, h)
        private val chroma = ByteArray(w * h / 4) { -128 }
        private val planes = arrayOf<ImageProxy.PlaneProxy>(Plane(y.copyOf(), w), Plane(chroma, w / 2), Plane(chroma.copyOf(), w / 2))
        private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), System.nanoTime(), 0, Matrix(), 0)
        /**
         * A real ImageProxy from a reader gives its image back to the reader on close. Here close
         * does nothing, so frames are never counted or reclaimed.
         */
        override fun close() {}
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, w, h) }
        override fun getFormat() = format
        override fun getHeight() = h
        override fun getWidth() = w
        override fun getPlanes() = planes
        override fun getImageInfo() = info
        override fun getImage() = null
    }

    private class Factory(private val camera: Camera) : CameraFactory {
        override fun getCamera(id: String): CameraInternal = camera
        override fun getAvailableCameraIds() = setOf(ID)
        override fun getCameraCoordinator(): CameraCoordinator = Coordinator
        override fun getCameraManager(): Any? = null
        override fun getCameraPresenceSource() = ConstantObservable.withValue(listOf(CameraIdentifier.create(ID)))
        override fun onCameraIdsUpdated(ids: List<String>) {}
    }

    /** Every stream at [SIZE]. */
    private object Surfaces : CameraDeviceSurfaceManager {
        override fun transformSurfaceConfig(mode: Int, id: String, format: Int, size: Size, useCase: StreamUseCase) =
            SurfaceConfig.create(SurfaceConfig.ConfigType.YUV, SurfaceConfig.ConfigSize.VGA)
        override fun getSuggestedStreamSpecs(
            mode: Int, id: String, existing: List<AttachedSurfaceInfo>, sizes: Map<UseCaseConfig<*>, List<Size>>,
            stabilized: Boolean, video: Boolean, featureCombo: Boolean, maxFrameRate: Boolean,
        ) = SurfaceStreamSpecQueryResult(sizes.keys.associateWith { StreamSpec.builder(SIZE).build() }, emptyMap(), 30)
        override fun onCamerasUpdated(ids: List<String>) {}
    }

    private object Coordinator : CameraCoordinator {
        private var mode = CameraCoordinator.CAMERA_OPERATING_MODE_UNSPECIFIED
        override fun getConcurrentCameraSelectors(): List<List<CameraSelector>> = emptyList()
        override fun getActiveConcurrentCameraInfos(): List<CameraInfo> = emptyList()
        override fun setActiveConcurrentCameraInfos(infos: List<CameraInfo>) {}
        override fun getPairedConcurrentCameraId(id: String): String? = null
        override fun getCameraOperatingMode() = mode
        override fun setCameraOperatingMode(mode: Int) { this.mode = mode }
        override fun addListener(listener: CameraCoordinator.ConcurrentCameraModeListener) {}
        override fun removeListener(listener: CameraCoordinator.ConcurrentCameraModeListener) {}
        override fun shutdown() {}
        override fun onCamerasUpdated(ids: List<String>) {}
    }

    private class Camera : CameraInternal {
        private val state = LiveDataObservable<CameraInternal.State>().apply { postValue(CameraInternal.State.CLOSED) }
        override fun open() = state.postValue(CameraInternal.State.OPEN)
        override fun close() = state.postValue(CameraInternal.State.CLOSED)
        override fun release() = Futures.immediateFuture<Void>(null)
        override fun getCameraState() = state
        /**
         * The real camera builds a capture session when use cases attach. All the use-case hooks
         * here are empty, so frames reach ImageAnalysis only through Stream's timer.
         */
        override fun attachUseCases(useCases: Collection<UseCase>) {}
        override fun detachUseCases(useCases: Collection<UseCase>) {}
        override fun onUseCaseActive(useCase: UseCase) {}
        override fun onUseCaseInactive(useCase: UseCase) {}
        override fun onUseCaseUpdated(useCase: UseCase) {}
        override fun onUseCaseReset(useCase: UseCase) {}
        override fun getCameraControlInternal(): CameraControlInternal = CameraControlInternal.DEFAULT_EMPTY_INSTANCE
        override fun getCameraInfoInternal(): CameraInfoInternal = Info
    }

    private object Info : CameraInfoInternal {
        override fun getCameraId() = ID
        override fun getLensFacing() = CameraSelector.LENS_FACING_BACK
        /**
         * The Camera2 implementation returns the device's CameraCharacteristics here. This stub
         * returns Unit, so a caller that casts the result fails.
         */
        override fun getCameraCharacteristics(): Any = Unit
        override fun getPhysicalCameraCharacteristics(id: String): Any? = null
        override fun addSessionCaptureCallback(executor: Executor, callback: CameraCaptureCallback) {}
        override fun removeSessionCaptureCallback(callback: CameraCaptureCallback) {}
        override fun getCameraQuirks() = Quirks(emptyList())
        override fun getEncoderProfilesProvider(): EncoderProfilesProvider = EncoderProfilesProvider.EMPTY
        override fun getTimebase() = Timebase.UPTIME
        override fun getSupportedOutputFormats() = setOf(ImageFormat.YUV_420_888, ImageFormat.PRIVATE, ImageFormat.JPEG)
        override fun getSupportedResolutions(format: Int) = listOf(SIZE)
        override fun getSupportedHighResolutions(format: Int) = emptyList<Size>()
        override fun getSupportedDynamicRanges() = setOf(DynamicRange.SDR)
        override fun isHighSpeedSupported() = false
        override fun getSupportedHighSpeedFrameRateRanges() = emptySet<Range<Int>>()
        override fun getSupportedHighSpeedFrameRateRangesFor(size: Size) = emptySet<Range<Int>>()
        override fun getSupportedHighSpeedResolutions() = emptyList<Size>()
        override fun getSupportedHighSpeedResolutionsFor(range: Range<Int>) = emptyList<Size>()
        override fun getSensorRect() = Rect(0, 0, SIZE.width, SIZE.height)
        override fun isPreviewStabilizationSupported() = false
        override fun isVideoStabilizationSupported() = false
        override fun getSensorRotationDegrees() = 0
        override fun getSensorRotationDegrees(relativeRotation: Int) = 0
        override fun hasFlashUnit() = false
        override fun getTorchState(): LiveData<Int> = MutableLiveData(0)
        override fun getZoomState(): LiveData<ZoomState> = MutableLiveData(ImmutableZoomState.create(1f, 1f, 1f, 0f))
        override fun getExposureState(): ExposureState = Exposure
        /**
         * This state is always OPEN and never follows Camera's open and close, unlike a real
         * camera, whose state changes over time.
         */
        override fun getCameraState(): LiveData<CameraState> = MutableLiveData(CameraState.create(CameraState.Type.OPEN))
        override fun getImplementationType() = "stand-in"
        override fun getCameraSelector(): CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    }

    private object Exposure : ExposureState {
        override fun getExposureCompensationIndex() = 0
        override fun getExposureCompensationRange() = Range(0, 0)
        override fun getExposureCompensationStep(): Rational = Rational.ZERO
        override fun isExposureCompensationSupported() = false
    }
}
