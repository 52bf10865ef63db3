package download;

/**
 * 知识付费节目(类型 27)的存储路径, 目录结构与有声书相同(见 BookPathProvider), 根目录为 voice/club/。
 */
public class DrmChecker extends BookPathProvider {

    @Override
    protected int getType() {
        return 27;
    }

    @Override
    protected String getDirName() {
        return "club/";
    }
}
