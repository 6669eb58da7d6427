/*
 * Reverses a looping preview video by running an ffmpeg-style command through EpEditor. The user
 * chooses to reverse the picture, the sound or both. The command is picked from the two checkboxes
 * and the result is written to the save directory. The callback from createProcessCallback handles
 * the outcome. onPause and onResume keep the preview's place through savedPosition.
 */
package tai.mengzhu.circle.activty.function

import android.content.Context
import android.widget.CheckBox
import android.widget.Toast
import android.widget.VideoView

import com.quexin.pickmedialib.FileUtils
import com.sgs.hsaz.kwr.R

import Jni.VideoUtils
import VideoHandle.EpEditor

import org.jetbrains.anko.startActivity

import tai.mengzhu.circle.App
import tai.mengzhu.circle.R.id

class InvertedActivity : BaseFunActivity() {

    private var savedPosition = 0

    override fun getLayoutId(): Int = R.layout.activity_fun_inverted

    override fun initViews() {
        initTopBar(findViewById(id.topBar), "视频倒放")
        // The player and ads are set up only when checkVideoPath passes.
        if (checkVideoPath()) {
            playLoopVideo(findViewById(id.video_view), videoPath)
            initAdLayout(findViewById(id.bannerView), findViewById(id.bannerView2))
        }
    }

    override fun processVideo() {
        // With both boxes cleared there is nothing to reverse, so the user is told and nothing
        // runs.
        if (!findViewById<CheckBox>(id.cb_inverted_audio).isChecked &&
            !findViewById<CheckBox>(id.cb_inverted_video).isChecked
        ) {
            Toast.makeText(this, "至少有一个视频或音频倒放！", Toast.LENGTH_SHORT).show()
            return
        }
        if (findViewById<VideoView>(id.video_view).isPlaying) {
            findViewById<VideoView>(id.video_view).pause()
        }
        showLoading("")
        val saveDir = App.getContext().getSaveDir()
        val timeStamp = FileUtils.newVideoName()
        // Everything from the last '.' in the path, e.g. "/x/clip.mp4" gives ".mp4".
        val videoType = videoPath.substring(videoPath.lastIndexOf("."))
        val savePath = "$saveDir/video_$timeStamp$videoType"
        // Used when both boxes are checked: reverses both the frames and the audio.
        var command = "-i $videoPath -vf reverse -af areverse -preset superfast $savePath"
        if (findViewById<CheckBox>(id.cb_inverted_video).isChecked&&!findViewById<CheckBox>(id.cb_inverted_audio).isChecked) {
            // Video only: the frames are reversed and the audio keeps its original order.
            command = "-i $videoPath -vf reverse $savePath"
        }
        if (!findViewById<CheckBox>(id.cb_inverted_video).isChecked&&findViewById<CheckBox>(id.cb_inverted_audio).isChecked) {
            // Audio only: -map 0 keeps every stream, the video stream is copied unchanged, and
            // only the audio is reversed.
            command = "-i $videoPath -map 0 -c:v copy -af areverse $savePath"
        }

        // The source duration is passed along with the command and the callback that receives the
        // saved path.
        EpEditor.execCmd(command, VideoUtils.getDuration(videoPath), createProcessCallback(savePath))
    }

    override fun onPause() {
        if (findViewById<VideoView>(id.video_view).isPlaying) {
            // The position is saved only if the video was playing. Otherwise the earlier value, 0
            // at first, is what onResume seeks to.
            savedPosition = findViewById<VideoView>(id.video_view).currentPosition
            findViewById<VideoView>(id.video_view).pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!findViewById<VideoView>(id.video_view).isPlaying) {
            findViewById<VideoView>(id.video_view).seekTo(savedPosition)
            findViewById<VideoView>(id.video_view).start()
        }
    }

    companion object {
        fun start(context: Context, path: String) {
            context.startActivity<InvertedActivity>("videoPath" to path)
        }
    }
}
