package unnamed;

public class PlatformBridge
{
}
